/*
 * Exposes one principal's attributes to the select-expression evaluator as collections of strings,
 * longs and BigIntegers. The string lookup is the only source of values. It reads the attribute
 * either through the session service's attribute manager or straight from the principal. Both
 * numeric lookups convert those strings with converters from the schema fixed at construction.
 * Logging set by setLogging reaches only the attribute manager route, so it must be set before any
 * lookup for tracing to appear. Every lookup returns an empty collection rather than null when
 * nothing is found.
 */
package internal.osp.oidp.service.policy;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.expressions.select.eval.EvaluationObject;
import internal.atlaslite.jcce.expressions.select.eval.EvaluationSchema;
import internal.atlaslite.jcce.expressions.select.eval.ValueConverter;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class PrincipalEvaluationObject implements EvaluationObject
{
    private final NIDPPrincipal m_principal;
    private final NIDPSession m_session;
    private final EvaluationSchema m_schema;
    /**
     * Chooses where attributes come from: true sends lookups through the attribute manager with
     * logging, false reads the principal directly; the two-argument constructor passes false.
     */
    private final boolean m_useAttributeManager;
    private LogMessageBuilder m_logger;
    private int m_indentLevel;

    public PrincipalEvaluationObject(NIDPPrincipal principal,
                                     NIDPSession session)
            throws CoreExceptionWithOutcome
    {
        this(principal, session, false);
    }

    public PrincipalEvaluationObject(NIDPPrincipal principal,
                                     NIDPSession session,
                                     boolean useAttributeManager)
            throws CoreExceptionWithOutcome
    {
        m_principal = principal;
        m_session = session;
        // A principal with an authority uses that authority's schema, otherwise the request
        // source's shared schema is used, so the numeric converters always come from one of these
        // two.
        if (principal.getAuthority() != null)
        {
            m_schema = principal.getAuthority().getSchema();
        }
        else
        {
            m_schema = RequestSourceObject.getSchema();
        }
        m_useAttributeManager = useAttributeManager;
    }

    protected NIDPPrincipal getPrincipal()
    {
        return m_principal;
    }

    protected NIDPSession getSession()
    {
        return m_session;
    }

    protected boolean isUseAttributeManager()
    {
        return m_useAttributeManager;
    }

    protected LogMessageBuilder getLogger()
    {
        // Falls back to the no-op builder so lookups made before setLogging is called still hand
        // the attribute manager a non-null logger.
        return m_logger != null ? m_logger : LogMessageBuilder.NULL_INSTANCE;
    }

    protected int getIndentLevel()
    {
        return m_indentLevel;
    }

    public void setLogging(LogMessageBuilder logger,
                           int indentLevel)
    {
        m_logger = logger;
        m_indentLevel = indentLevel;
    }

    public EvaluationSchema getSchema()
    {
        return m_schema;
    }

    @Override
    public Collection<? extends String> getStringValue(String name)
    {
        AttributeSourceValue sourceValue = null;
        if (isUseAttributeManager())
        {
            sourceValue = getSession().getService().getAttributeManager().getAttribute(
                    getSession(), getPrincipal(), name, getLogger(), getIndentLevel());
        }
        else
        {
            sourceValue = getPrincipal().getAttribute(getSession(), name);
        }
        // A missing attribute gives an empty list rather than null, which both numeric lookups
        // rely on when they call isEmpty on the result.
        return sourceValue != null ? sourceValue.getDataItemValues() : Collections.<String>emptyList();
    }

    @Override
    public Collection<? extends Long> getNumberValue(String name)
    {
        Collection<Long> values = null;
        Collection<? extends String> rawValues = getStringValue(name);
        if (!rawValues.isEmpty())
        {
            // When the schema has no converter for this name, the method ends with an empty list
            // even though string values exist.
            ValueConverter<Long> converter = getSchema().getNumberConverter(name);
            if (converter != null)
            {
                // One raw value takes the singleton path; several are converted one at a time and
                // any the converter maps to null are dropped, so two raw values with one
                // unconvertible give a one-element list.
                if (rawValues.size() == 1)
                {
                    Long value = converter.convert(CollectionUtil.getFirst(rawValues));
                    if (value != null)
                    {
                        values = Collections.singleton(value);
                    }
                }
                else
                {
                    values = new ArrayList<>();
                    for (String rawValue : rawValues)
                    {
                        Long value = converter.convert(rawValue);
                        if (value != null)
                        {
                            values.add(value);
                        }
                    }
                }
            }
        }
        // Covers no raw values, no converter and every conversion failing, so callers always get a
        // non-null collection.
        if (values == null || values.isEmpty())
        {
            values = Collections.emptyList();
        }
        return values;
    }

    @Override
    public Collection<? extends BigInteger> getBigIntegerValue(String name)
    {
        Collection<BigInteger> values = null;
        Collection<? extends String> rawValues = getStringValue(name);
        if (!rawValues.isEmpty())
        {
            // Same steps as getNumberValue, using the schema's BigInteger converter in place of
            // the Long one.
            ValueConverter<BigInteger> converter = getSchema().getBigIntegerConverter(name);
            if (converter != null)
            {
                if (rawValues.size() == 1)
                {
                    BigInteger value = converter.convert(CollectionUtil.getFirst(rawValues));
                    if (value != null)
                    {
                        values = Collections.singleton(value);
                    }
                }
                else
                {
                    values = new ArrayList<>();
                    for (String rawValue : rawValues)
                    {
                        BigInteger value = converter.convert(rawValue);
                        if (value != null)
                        {
                            values.add(value);
                        }
                    }
                }
            }
        }
        if (values == null || values.isEmpty())
        {
            values = Collections.emptyList();
        }
        return values;
    }
}

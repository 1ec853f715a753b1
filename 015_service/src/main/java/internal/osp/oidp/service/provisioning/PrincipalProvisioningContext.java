/*
 * Wraps an authentication class context for provisioning, adding a caller-managed counter and a
 * name-keyed map of attribute values, and serves as an evaluation object for selection
 * expressions. The constructor builds one request source object from the wrapped context's
 * service, request, session and session data. The string, number and big-integer lookups ask that
 * object first. They fall back to the stored attributes only when it returns nothing, and the
 * numeric lookups convert the fallback strings.
 */
package internal.osp.oidp.service.provisioning;

import internal.atlaslite.jcce.expressions.select.eval.EvaluationObject;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.authentication.classes.AuthClassContextWrapper;
import internal.osp.oidp.service.policy.RequestSourceObject;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class PrincipalProvisioningContext extends AuthClassContextWrapper implements EvaluationObject
{
   /**
    * Starts at 1 and is read and overwritten by callers as they like; nothing here checks its
    * range.
    */
   private int m_counter = 1;
   private final Map<String, AttributeSourceValue> m_attrs = new HashMap<String, AttributeSourceValue>();
   private final RequestSourceObject m_selectionContext;
   
   PrincipalProvisioningContext(AuthClassContext context)
   {
      super(context);
      m_selectionContext = new RequestSourceObject(getService(), getRequest(), getSession(), getSessionData());
   }
   
   protected RequestSourceObject getSelectionContext()
   {
      return m_selectionContext;
   }
   
   public int getCounter()
   {
      return m_counter;
   }
   
   public void setCounter(int counter)
   {
      m_counter = counter;
   }
   
   public Collection<? extends AttributeSourceValue> getAttributes()
   {
      return Collections.unmodifiableCollection(m_attrs.values());
   }
   
   public AttributeSourceValue getAttribute(String attrname)
   {
      return m_attrs.get(attrname);
   }
   
   public void addAttribute(AttributeSourceValue asv)
   {
      // Keyed by the value's own name, so adding a second value with the same name replaces the
      // first one.
      m_attrs.put(asv.getName(), asv);
   }
   
   public String getAttrValue(String attrname)
   {
      String attrvalue = null;
      AttributeSourceValue asv = m_attrs.get(attrname);
      // Yields null both for an unknown name and for an attribute whose value is empty, so callers
      // cannot tell the two apart.
      if (asv != null && !asv.isValueEmpty())
      {
         attrvalue = asv.getDataItemValue();
      }
      return attrvalue;
   }

   @Override
   public Collection<? extends String> getStringValue(String expr)
   {
      Collection<? extends String> strvals = getSelectionContext().getStringValue(expr);
      // Request values win: the expression is looked up as an attribute name only when the request
      // source returns an empty collection for it.
      if (strvals.isEmpty())
      {
         AttributeSourceValue asv = m_attrs.get(expr);
         if (asv != null && !asv.isValueEmpty())
         {
            strvals = asv.getDataItemValues();
         }
      }
      return strvals;
   }

   public Collection<? extends Long> getNumberValue(String expr)
   {
      Collection<? extends Long> longvals = getSelectionContext().getNumberValue(expr);
      if (longvals.isEmpty())
      {
         // Goes through getStringValue, so the fallback tries request strings and then attributes
         // before the values are converted to Long.
         Collection<? extends String> strvals = getStringValue(expr);
         longvals = RequestSourceObject.convertToLong(strvals);
      }
      return longvals;
   }

   public Collection<? extends BigInteger> getBigIntegerValue(String expr)
   {
      Collection<? extends BigInteger> intvals = getSelectionContext().getBigIntegerValue(expr);
      if (intvals.isEmpty())
      {
         Collection<? extends String> strvals = getStringValue(expr);
         intvals = RequestSourceObject.convertToBigInteger(strvals);
      }
      return intvals;
   }

   
   // Base class interface

   @Override
   public StringBuilder buildString(final StringBuilder b, final int depth)
   {
      StringBuilder d = super.buildString(b, depth);
      StringUtil.toString(d, "Counter", getCounter(), depth + 1);
      // Only the attribute names are written, not their values.
      StringUtil.toString(d, "Attribute", m_attrs.keySet(), depth + 1);
      return d;
   }
}

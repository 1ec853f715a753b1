/*
 * Rewrites a collection of attribute values according to configured rules. getTransformation turns
 * each rule into a PatternSelector or a ValueSelector. When every rule is a plain value rule, it
 * returns a MappedValueTransformation that finds each value's selector by key lookup; if any rule
 * is a pattern, it returns an OrderedTransformation that tries the selectors in rule order. Both
 * first split each value with the optional splitter regex. Each value is then replaced by its
 * match's result, dropped when that result is not defined, or kept unchanged when unmatched only
 * if retainUnmatched is set.
 */
package internal.osp.oidp.service.attributes.transform;

import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.attr.transform.CFGAttrTransformation;
import internal.osp.oidp.configuration.attr.transform.CFGAttrTransformation.CFGRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.PatternSyntaxException;

public abstract class AttrTransformation
{
   /**
    * A regular expression passed to String.split when defined.
    */
   private final String m_splitter;
   private final boolean m_retainUnmatched;

   protected String getSplitter()
   {
      return m_splitter;
   }

   protected boolean isRetainUnmatched()
   {
      return m_retainUnmatched;
   }

   protected AttrTransformation(String splitter, boolean retainUnmatched)
   {
      m_splitter = StringUtil.notEmpty(splitter);
      m_retainUnmatched = retainUnmatched;
   }

   /**
    * Used when at least one rule is a pattern, so each value must be tested against the selectors
    * in configuration order.
    */
   private static class OrderedTransformation extends AttrTransformation
   {
      private final Collection<? extends Selector> m_selectors;

      private OrderedTransformation(ArrayList<? extends Selector> selectors, String splitter, boolean retainUnmatched)
      {
         super(splitter, retainUnmatched);
         m_selectors = CollectionUtil.finalize(selectors);
      }

      @Override
      public Collection<? extends String> transform(Collection<? extends String> values)
      {
         // The result list is allocated only when something is added; otherwise an empty list is
         // returned.
         Collection<String> result = null;
         if (!CollectionUtil.isEmpty(values))
         {
            // Each defined value is split by the splitter regex, and an invalid regex keeps the
            // whole value. For example, splitter "," turns ["a,b", "c"] into ["a", "b", "c"].
            // Undefined values pass through unsplit.
            if (StringUtil.isDefined(getSplitter()))
            {
               Collection<String> temp = new ArrayList<String>();
               for (String value : values)
               {
                  if (StringUtil.isDefined(value))
                  {
                     try
                     {
                        temp.addAll(Arrays.asList(value.split(getSplitter())));
                     }
                     catch (PatternSyntaxException e)
                     {
                        temp.add(value);
                     }
                  }
                  else temp.add(value);
               }
               values = temp;
            }
            for (String value : values)
            {
               boolean matched = false;
               // The first selector that returns a result decides the value. Later selectors are
               // not tried, even when that result is not defined and the value is therefore
               // dropped.
               for (Selector selector : m_selectors)
               {
                  SelectorResult match = selector.applySelector(value);
                  if (match == null)
                     continue;
                  matched = true;
                  if (StringUtil.isDefined(match.getResult()))
                  {
                     if (result == null)
                        result = new ArrayList<String>(values.size());
                     result.add(match.getResult());
                  }
                  break;
               }
               // Values that no selector matched appear in the output only when retainUnmatched is
               // set.
               if (!matched && isRetainUnmatched())
               {
                  if (result == null)
                     result = new ArrayList<String>(values.size());
                  result.add(value);
               }
            }
         }
         return result == null ? Collections.<String> emptyList() : result;
      }

   }

   /**
    * Used when every rule is a plain value, so each value needs only one map lookup. The map
    * ignores case through a TreeMap comparator when the configuration is not case sensitive.
    */
   private static class MappedValueTransformation extends AttrTransformation
   {
      private final Map<? extends String, ? extends Selector> m_selectors;
      private final Selector m_nullMatchSelector;

      private MappedValueTransformation(Collection<? extends Selector> selectors, String splitter, boolean caseSensitive, boolean retainUnmatched)
      {
         super(splitter, retainUnmatched);
         Map<String, Selector> map;
         if (caseSensitive)
            map = new HashMap<String, Selector>(CollectionUtil.getHashInitialCapacity(selectors.size()));
         else
            map = new TreeMap<String, Selector>(StringUtil.CASE_IGNORE_COMPARATOR);
         Selector nullMatch = null;
         // For duplicate selector strings, and among selectors with a null string, the first one
         // in rule order is kept, matching the first-match behaviour of OrderedTransformation.
         for (Selector selector : selectors)
         {
            if (selector.getSelectorString() == null)
            {
               if (nullMatch == null)
                  nullMatch = selector;
            }
            else if (!map.containsKey(selector.getSelectorString()))
               map.put(selector.getSelectorString(), selector);
         }
         m_selectors = map;
         m_nullMatchSelector = nullMatch;
      }

      @Override
      public Collection<? extends String> transform(Collection<? extends String> values)
      {
         Collection<String> result = null;
         if (!CollectionUtil.isEmpty(values))
         {
            if (StringUtil.isDefined(getSplitter()))
            {
               Collection<String> temp = new ArrayList<String>();
               for (String value : values)
               {
                  if (StringUtil.isDefined(value))
                  {
                     try
                     {
                        temp.addAll(Arrays.asList(value.split(getSplitter())));
                     }
                     catch (PatternSyntaxException e)
                     {
                        temp.add(value);
                     }
                  }
                  else temp.add(value);
               }
               values = temp;
            }
            for (String value : values)
            {
               Selector selector;
               SelectorResult match = null;
               // A null value can match only the null-selector rule, because it cannot be looked
               // up in the map.
               if (value == null)
               {
                  if (m_nullMatchSelector != null)
                     match = m_nullMatchSelector.applySelector(value);
               }
               else if ((selector = m_selectors.get(value)) != null)
                  match = selector.applySelector(value);
               // A match whose result is not defined drops the value, just as in the ordered case.
               if (match != null)
               {
                  if (StringUtil.isDefined(match.getResult()))
                  {
                     if (result == null)
                        result = new ArrayList<String>(values.size());
                     result.add(match.getResult());
                  }
               }
               else if (isRetainUnmatched())
               {
                  if (result == null)
                     result = new ArrayList<String>(values.size());
                  result.add(value);
               }
            }
         }
         return result == null ? Collections.<String> emptyList() : result;
      }
   }

   /**
    * Builds selectors from the configured rules and chooses the transformation type from them. An
    * invalid pattern or result string becomes a CoreInitializationException.
    */
   public static AttrTransformation getTransformation(CFGAttrTransformation attrTransformation) throws CoreInitializationException
   {
      ArrayList<Selector> selectors = new ArrayList<Selector>();
      Collection<? extends CFGRule> rules = attrTransformation.getRules();
      boolean allValueTransform = true;
      // With a splitter but no rules, a single rule is substituted so that splitting alone still
      // yields output. With neither, the map is empty and every value is unmatched, so values
      // survive only with retainUnmatched.
      if (CollectionUtil.isEmpty(rules) && StringUtil.isDefined(attrTransformation.getSplitter()))
      {
         rules = Collections.singleton(new CFGRule("(.+)", true, "\\1"));
      }
      for (CFGRule rule : rules)
      {
         // A single pattern rule is enough to switch the whole transformation to ordered
         // evaluation.
         if (rule.isPattern())
         {
            allValueTransform = false;
            try
            {
               selectors.add(new PatternSelector(rule.getSelector(), attrTransformation.isCaseSensitive(), rule.getResult()));
            }
            catch (IllegalArgumentException e)
            {
               throw new CoreInitializationException("Invalid regular expression \"" + rule.getSelector() + "\"", e);
            }
         }
         else
         {
            try
            {
               selectors.add(new ValueSelector(rule.getSelector(), attrTransformation.isCaseSensitive(), rule.getResult()));
            }
            catch (IllegalArgumentException e)
            {
               throw new CoreInitializationException("Invalid result string for non-pattern selector", e);
            }
            // A rule with a null selector also gets a selector for the empty string, so both null
            // and "" values map to that rule's result.
            if (rule.getSelector() == null)
               selectors.add(new ValueSelector("", attrTransformation.isCaseSensitive(), rule.getResult()));
         }
      }
      if (allValueTransform)
         return new MappedValueTransformation(selectors, attrTransformation.getSplitter(), attrTransformation.isCaseSensitive(), attrTransformation.isRetainUnmatched());
      return new OrderedTransformation(selectors, attrTransformation.getSplitter(), attrTransformation.isRetainUnmatched());
   }

   /**
    * Both implementations return an empty list rather than null when nothing is produced.
    */
   public abstract Collection<? extends String> transform(Collection<? extends String> values);
}

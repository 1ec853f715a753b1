/*
 * Matches a whole value against a regular expression and builds a replacement from the rule's
 * result string. The constructor compiles the pattern, ignoring case unless exactCase is set. It
 * also parses the result through ResultScanner into a handler: an empty handler, a fixed string,
 * or a token list that mixes literal text with capture-group references. applySelector treats a
 * null value as an empty string and returns null when the pattern does not match.
 */
package internal.osp.oidp.service.attributes.transform;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

class PatternSelector extends Selector
{
   private final java.util.regex.Pattern m_pattern;
   private final ResultHandler m_resultHandler;

   protected java.util.regex.Pattern getPattern()
   {
      return m_pattern;
   }

   protected ResultHandler getResultHandler()
   {
      return m_resultHandler;
   }

   PatternSelector(String selector, boolean exactCase, String result) throws PatternSyntaxException
   {
      super(selector);
      // A PatternSyntaxException propagates to getTransformation, which catches it as an
      // IllegalArgumentException and reports the invalid expression.
      m_pattern = java.util.regex.Pattern.compile(selector, exactCase ? 0 : Pattern.CASE_INSENSITIVE);
      m_resultHandler = getResultHandler(result);
      
   }

   @Override
   public SelectorResult applySelector(String value)
   {
      // matches requires the whole value to match, so pattern "a" matches "a" but not "ab".
      java.util.regex.Matcher m = getPattern().matcher(value != null ? value : "");
      if (m.matches())
         return new SelectorResult(getResultHandler().getResult(m));
      return null;
   }

   /**
    * An undefined result, or one that yields no tokens, gives the empty handler. A single literal
    * token gives a fixed string, and anything else is assembled per match.
    */
   private static ResultHandler getResultHandler(String result)
   {
      if (!StringUtil.isDefined(result))
         return EMPTY_RESULT_HANDLER;
      ArrayList<ResultScanner.Token> tokens = new ArrayList<ResultScanner.Token>();
      ResultScanner rs = new ResultScanner(result);
      ResultScanner.Token token;
      while ((token = rs.nextToken()) != null)
         tokens.add(token);
      if (tokens.isEmpty())
         return EMPTY_RESULT_HANDLER;
      token = CollectionUtil.getFirst(tokens);
      if (tokens.size() == 1 && token instanceof ResultScanner.CharSequenceToken)
         return new StaticResultHandler(((ResultScanner.CharSequenceToken) token).getValue().toString());
      return new ConstructedResultHandler(CollectionUtil.finalize(tokens));
   }

   private static abstract class ResultHandler
   {
      public abstract String getResult(Matcher matcher);
   }

   private static class StaticResultHandler extends ResultHandler
   {
      private final String m_result;

      private StaticResultHandler(String result)
      {
         m_result = result;
      }

      @Override
      public String getResult(Matcher matcher)
      {
         return m_result;
      }
   }

   private static class ConstructedResultHandler extends ResultHandler
   {
      private final Collection<? extends ResultScanner.Token> m_tokens;

      protected Collection<? extends ResultScanner.Token> getTokens()
      {
         return m_tokens;
      }

      private ConstructedResultHandler(Collection<? extends ResultScanner.Token> tokens)
      {
         m_tokens = tokens;
      }

      /**
       * Literal tokens and captured groups are concatenated in order. For example, tokens "x-" and
       * group 1 with pattern "(\d+)" on "42" give "x-42".
       */
      @Override
      public String getResult(Matcher matcher)
      {
         StringBuilder result = new StringBuilder();
         for (ResultScanner.Token token : getTokens())
         {
            if (token instanceof ResultScanner.CharSequenceToken)
               result.append(((ResultScanner.CharSequenceToken) token).getValue());
            else if (token instanceof ResultScanner.CaptureGroupToken)
            {
               int g = ((ResultScanner.CaptureGroupToken) token).getIndex();
               // References to groups beyond the pattern's group count are left out, as are groups
               // that did not take part in the match.
               if (g <= matcher.groupCount() && matcher.group(g) != null)
                  result.append(matcher.group(g));
            }
            else throw new IllegalStateException("Unhandled token type");
         }
         return result.toString();
      }
   }

   /**
    * Returns a null result, which the transformations treat as not defined, so a matched value is
    * dropped.
    */
   private static final ResultHandler EMPTY_RESULT_HANDLER = new StaticResultHandler(null);
}

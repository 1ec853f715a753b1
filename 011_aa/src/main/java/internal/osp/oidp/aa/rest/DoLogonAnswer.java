/*
 * Holds one answer string, given as text or as UTF-8 bytes, which Jackson serializes as the single
 * member answer.
 */
package internal.osp.oidp.aa.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.util.StringUtil;

public class DoLogonAnswer
{
   private final String m_answer;

   public DoLogonAnswer(byte[] answer)
   {
      this(StringUtil.toUTF8String(answer));
   }

   public DoLogonAnswer(String answer)
   {
      m_answer = answer;
   }

   @JsonProperty("answer")
   public String getAnswer()
   {
      return m_answer;
   }
}

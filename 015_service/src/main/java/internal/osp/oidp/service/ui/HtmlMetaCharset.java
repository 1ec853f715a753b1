/*
 * Represents an HTML meta charset tag built either from configuration or from a charset string and
 * a target. It supplies "charset" as the identifying attribute, with the charset as that
 * attribute's value.
 */
package internal.osp.oidp.service.ui;

import internal.osp.oidp.configuration.xml.schema.ui.CFGHtmlMeta;

class HtmlMetaCharset extends HtmlMetaTag
{
   private final String m_charset;

   
   HtmlMetaCharset( final CFGHtmlMeta charsetConfig )
   {
      this(
         charsetConfig.getContent(),
         UITarget.fromConfig(charsetConfig.getTarget()));
   }


   HtmlMetaCharset( final String charset, UITarget target )
   {
      super(HtmlMetaTag.Type.CHARSET, target);
      m_charset = charset;
   }


   @Override
   protected String getIdentifierName()
   {
      return "charset";
   }


   @Override
   protected String getIdentifierValue()
   {
      return m_charset;
   }


   @Override
   protected String getContent()
   {
      // Returns null because a charset tag carries no separate content value.
      return null;
   }
}

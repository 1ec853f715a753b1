/*
 * Represents an HTML meta tag identified by its name attribute, carrying the configured name and
 * content. The target is converted from configuration by UITarget.fromConfig.
 */
package internal.osp.oidp.service.ui;

import internal.osp.oidp.configuration.xml.schema.ui.CFGHtmlMeta;

class HtmlMetaNamed extends HtmlMetaTag
{
   private final String m_name;
   private final String m_content;


   HtmlMetaNamed( final CFGHtmlMeta named )
   {
      this(
         named.getName(),
         named.getContent(),
         UITarget.fromConfig(named.getTarget()));
   }


   /**
    * Builds the tag from plain values; the configuration constructor delegates here.
    */
   HtmlMetaNamed( final String name, final String content, UITarget target )
   {
      super(HtmlMetaTag.Type.NAMED, target);
      m_name = name;
      m_content = content;
   }


   @Override
   protected String getIdentifierName()
   {
      return "name";
   }


   @Override
   protected String getIdentifierValue()
   {
      return m_name;
   }


   @Override
   protected String getContent()
   {
      return m_content;
   }
}

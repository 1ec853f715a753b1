/*
 * Represents an HTML meta tag of the http-equiv kind. The configured name becomes the http-equiv
 * value and the configured content is returned as content, while the target is converted from
 * configuration by UITarget.fromConfig.
 */
package internal.osp.oidp.service.ui;

import internal.osp.oidp.configuration.xml.schema.ui.CFGHtmlMeta;

class HtmlMetaHttpEquiv extends HtmlMetaTag
{
   private final String m_headerName;
   private final String m_content;


   HtmlMetaHttpEquiv( final CFGHtmlMeta equiv )
   {
      this(
         equiv.getName(),
         equiv.getContent(),
         UITarget.fromConfig(equiv.getTarget()));
   }


   /**
    * Builds the tag from plain values; the configuration constructor delegates here.
    */
   HtmlMetaHttpEquiv( final String headerName, final String content, UITarget target )
   {
      super(HtmlMetaTag.Type.HTTP_EQUIV, target);
      m_headerName = headerName;
      m_content = content;
   }


   @Override
   protected String getIdentifierName()
   {
      return "http-equiv";
   }


   @Override
   protected String getIdentifierValue()
   {
      return m_headerName;
   }


   @Override
   protected String getContent()
   {
      return m_content;
   }
}

/*
 * Merges the display links stored in the request attribute "pdlinks" into a page attribute value.
 * If the existing value is a collection, its links come first in a new list, followed by the
 * request's links, so the original collection is left as it was.
 */
package internal.osp.oidp.service.ui;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.osp.framework.UIResponder;
import internal.osp.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collection;

/**
 * PageAttrHandler implementation that combines page-defined link information with request-defined display links.
 */
public class DisplayLinkAttrHandler implements UIResponder.PageAttrHandler
{
   /**
    * Singleton instance of this class.
    */
   public static final UIResponder.PageAttrHandler INSTANCE = new DisplayLinkAttrHandler();


   /*
    * @see UIResponder.PageAttrHandler#handleRequestAttr(HttpServletRequest, String, Object)
    */
   @Override
   public Object handleRequestAttr( HttpServletRequest request, String key, Object value )
   {
      @SuppressWarnings("unchecked")
      Collection<DisplayLink> displaylinks =
         (Collection<DisplayLink>)request.getAttribute("pdlinks");

      if (!CollectionUtil.isEmpty(displaylinks))
      {
         Collection<DisplayLink> newDisplaylinks = new ArrayList<DisplayLink>();
         // A value that is not a collection, null included, is discarded, so the result then holds
         // only the request's links.
         if (value instanceof Collection)
         {
            @SuppressWarnings("unchecked")
            Collection<DisplayLink> oldDisplaylinks = (Collection<DisplayLink>) value;
            
            newDisplaylinks.addAll(oldDisplaylinks);
         }
         newDisplaylinks.addAll(displaylinks);
         value = newDisplaylinks;
      }
      return value;
   }
}

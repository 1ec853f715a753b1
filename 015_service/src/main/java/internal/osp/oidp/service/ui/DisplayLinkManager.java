package internal.osp.oidp.service.ui;

import internal.atlaslite.jcce.util.AggregateCollection;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.NIDPConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class DisplayLinkManager
{
   /**
    * Links shown on every page, links grouped by page tag, and the per-page
    * collections already built by getLinks().
    */
   public final Collection<DisplayLink> m_allPageLinks = new ArrayList<>();
   /**
    * Case-insensitive keys, so tags differing only in case share one list.
    */
   public final Map<String, Collection<DisplayLink>> m_taggedPageLinks = new TreeMap<>(StringUtil.CASE_IGNORE_COMPARATOR);
   public final Map<String, Collection<? extends DisplayLink>> m_aggregateLinks = new TreeMap<>(StringUtil.CASE_IGNORE_COMPARATOR);


   
   /**
    * Build the link collections from the request's display links and the handler's UI icons.
    *
    * @param uiHandler The UI handler.
    */
   public DisplayLinkManager(UIHandler uiHandler)
   {
      // Setup the display links entered by calling filter/servlet
      @SuppressWarnings("unchecked") 
      Collection<DisplayLink> displayLinks = (Collection<DisplayLink>)uiHandler.getRequest()
         .getAttribute("pdlinks");
      
      if (!CollectionUtil.isEmpty(displayLinks)) {
         m_allPageLinks.addAll(displayLinks);
      }
      
      // With no UI icons no tag lists exist, and getLinks returns only the request links for every
      // page.
      if (!uiHandler.getUIIcons().isEmpty())
      {
         // Collect the predefined page tags and all user-defined tags
         Collection<String> pageTags = new TreeSet<>(StringUtil.CASE_IGNORE_COMPARATOR);
         pageTags.addAll(NIDPConstants.PREDEFINED_PAGE_TAGS);
         
         for (UIIcon icon : uiHandler.getUIIcons())
         {
            for (String tag : icon.getTags())
            {
               // "nidp.jsp.userBar" is folded into "LANDING_PAGE" both here and when icons are
               // placed below, so the two loops must map tags identically or the later get returns
               // null.
               if (!"ALL_PAGES".equalsIgnoreCase(tag))
               {
                  // The user bar tag is treated as the landing page.
                  if ("nidp.jsp.userBar".equalsIgnoreCase(tag)) tag = "LANDING_PAGE";
                  pageTags.add(tag);
               }
            }
         }
         
         
         // Initialize map with the collected tags
         for (String tag : pageTags)
         {
            m_taggedPageLinks.put(tag, new ArrayList<DisplayLink>());
         }
         
         // Add icons to correct tags
         for (UIIcon icon : uiHandler.getUIIcons())
         {
            DisplayLink displayLink = new DisplayLink(icon, uiHandler.getImageBaseUrlFactory(), uiHandler.getImageUrlProperties());
            // The icon's tag set ignores case, so this check matches a tag such as "all_pages" just
            // as the tag-collection loop does.
            if (icon.getTags().contains("ALL_PAGES"))
            {
               // An ALL_PAGES icon is added to every collected tag's list, not to m_allPageLinks,
               // so it misses pages whose tag was never collected.
               for (Collection<DisplayLink> listForPage : m_taggedPageLinks.values())
               {
                  listForPage.add(displayLink);
               }
            }
            else
            {
               for (String tag : icon.getTags())
               {
                  // The user bar tag is treated as the landing page.
                  if ("nidp.jsp.userBar".equalsIgnoreCase(tag)) tag = "LANDING_PAGE";
                  m_taggedPageLinks.get(tag).add(displayLink);
               }
            }
         }
      }
   }

   /**
    * Return the collection of DisplayLink elements for the given canonical page name.
    * 
    * @param canonicalPageName The name of the canonical page.
    * @return A collection of {@link DisplayLink}
    */
   public Collection<? extends DisplayLink> getLinks(String canonicalPageName){
      
      Collection<? extends DisplayLink> rv = m_aggregateLinks.get(canonicalPageName);

      // The result per page is cached; later changes to the underlying lists still show through
      // the unmodifiable or aggregate views.
      if (rv == null) {

         Collection<DisplayLink> pageLinks = m_taggedPageLinks.get(canonicalPageName);
         if (!m_allPageLinks.isEmpty()) {
            
            if(pageLinks != null) {
               // Request links come before page-tagged links in the combined view.
               rv =  new AggregateCollection(new Collection[]{m_allPageLinks, pageLinks});
            } else {
               rv = Collections.unmodifiableCollection(m_allPageLinks);
            }
            
         } else {
            if(pageLinks != null){
               rv = Collections.unmodifiableCollection(pageLinks);
            } else {
               rv = Collections.emptyList();
            }
         }
         
         m_aggregateLinks.put(canonicalPageName, rv);
      }

      return rv;
   }
}

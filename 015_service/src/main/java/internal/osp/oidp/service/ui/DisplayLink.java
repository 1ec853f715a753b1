package internal.osp.oidp.service.ui;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.resolver.VariableReferenceResolver;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.GenericURIWithReferences;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.uri.UriConstructorFactory;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.configuration.xml.schema.CFGDisplayLinkBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Class that encapsulates a hyperlink link to display on the UI (e.g. the main login page).
 */
public class DisplayLink implements HasBuildString, HasLoggableName
{
   /**
    * Target value that will be applied if no value is configured.
    */  
   private static final String TARGET_DEFAULT = "_top";
   
   private final String m_url;
   private final String m_target;
   private final String m_titleResourceId;
   private final String m_textResourceId;
   private final String m_imageUrl;
   private final Collection<? extends String> m_tags;
   
   /**
    *  Construct a DisplayLink from a CFGDisplayLink.
    *  
    *  @param configuration The CFGDisplayLink
    *  @param properties The properties for replacing $variable$ values in the URL.
    */
   public DisplayLink( CFGDisplayLinkBase configuration, Properties properties )
   {
      this( 
         configuration.getUrl(),
         configuration.getLinkTargetValue(),
         configuration.getTitleResourceId(),
         configuration.getDisplayNameResourceId(),
         null, // No tags.
         null, // Config defined links should not contain images.
         properties);
   }
   
   
   /**
    * Construct a DisplayLink from a set of values parsed from a CFGDisplayLink.
    * 
    * @param url The url for the link (can be null for pop-up boxes).
    * @param target The target value.
    * @param titleResource The title resource identifier.
    * @param textResource The text resource identifier.
    * @param properties Properties for $variable$ expansion.
    */
   public DisplayLink( String url, String target, String titleResource, String textResource, Properties properties )
   {
      this(url, target, titleResource, textResource, null, null, properties);
   }
   

   /**
    * Construct a DisplayLink from a UIIcon object.
    * 
    * @param icon The UIIcon instance.
    * @param imageUrlFactory A UriConstructorFactory to use in assembling the image URL.
    * @param properties Properties for $variable$ expansion when creating the URL.
    */
   public DisplayLink( UIIcon icon, UriConstructorFactory imageUrlFactory, Properties properties )
   {
      this(
         icon.getIconUrl(),
         icon.getIconLinkTarget(),
         icon.getTitleResourceId(),
         icon.getAltTextResourceId(),
         icon.getTags(),
         constructImageUrl(icon.getIconImage(),imageUrlFactory),
         properties );
   }


   /**
    * Construct a DisplayLink from a set of values parsed from CFGDisplayLink or CFGUserDefinedLink.
    * 
    * @param url The url for the link (can be null for popup boxes).
    * @param target The target value.
    * @param titleResource The title resource identifier.
    * @param textResource The text resource identifier.
    * @param tags A collection of tags that define on which pages this item is to be displayed.
    * @param imageUrl The URL of the image.
    * @param properties Properties for $variable$ expansion.
    */
   public DisplayLink( String url, String target, String titleResource, String textResource, 
      Collection<? extends String> tags, String imageUrl, Properties properties )
   {
      // A null or undefined target falls back to "_top".
      m_target = StringUtil.isDefined(target) ?
         target : TARGET_DEFAULT;
      m_titleResourceId = StringUtil.notEmpty(titleResource);
      m_textResourceId = StringUtil.notEmpty(textResource);
      m_tags = (tags != null) ? tags : Collections.<String>emptyList();
      if (StringUtil.isDefined(imageUrl) && imageUrl.endsWith("/null"))
      {
         imageUrl = null; // Config plugin had no icon, so would use baseurl/null
      }
      m_imageUrl = StringUtil.notEmpty(imageUrl);
   
      String resolvedUrl = VariableReferenceResolver.resolveReferences(url,properties);
      
      // A URL that resolves to exactly the logout-return-target property keeps its resolved form;
      // any other URL is rebuilt from the raw URL so $variable$ references are expanded by
      // GenericURIWithReferences instead.
      if (!StringUtil.isDefined(resolvedUrl) || !resolvedUrl.equals(properties.getProperty("logout-return-target")))
      {
         GenericURI tempURI = new GenericURI(url);
         GenericURI uri = new GenericURIWithReferences(properties);
   
         uri.setScheme(tempURI.getScheme());
         uri.setHost(tempURI.getHost());
         uri.setPort(tempURI.getPort());
   
         // Scheme, host, port, path, query items and fragment are copied piece by piece from the
         // unresolved URL; userinfo and anything else not listed here is dropped.
         uri.appendPath(tempURI);
         
         for (Map.Entry<String, ? extends Iterable<String>> entry : tempURI.getQueryItems().entrySet())
         {
            uri.setQueryItem(entry.getKey(), entry.getValue());
         }
         
         uri.setFragment(tempURI.getFragment());
         
         resolvedUrl =  uri.toString();
      }
      
      // Empty results are stored as null; getUrl turns that back into "".
      m_url = StringUtil.notEmpty(resolvedUrl);
   }
   
   
   /**
    * Construct an image URL to use in the display.
    * 
    * @param imageUrl The raw image URL.
    * @param imageUrlFactory A UriConstructorFactory to be used in assembling the URL components.
    * 
    * @return A String with the constructed URL.
    * 
    * @see UIIcon#getIconImage()
    */
   private static String constructImageUrl( String imageUrl, UriConstructorFactory imageUrlFactory )
   {
      GenericURI tempImageURL = new GenericURI(imageUrl);
   
      // If no scheme or host provided, then it's a local file to be loaded as an image resource.
      if ((StringUtil.isDefined(tempImageURL.getScheme()) || StringUtil.isDefined(tempImageURL.getHost())))
      {
         return imageUrl;
      }

      // Strip leading /osp/ or /osp/<tenant-name> when a tenant exists.

      UriConstructor rv = imageUrlFactory.newInstance();

      List<String> pathList = tempImageURL.getPathComponents();
      
      // For example "/osp/t1/logo.png" with tenant "t1" becomes "images/logo.png"; with no tenant
      // the "osp" prefix is kept, giving "images/osp/t1/logo.png".
      if ("osp".equalsIgnoreCase(CollectionUtil.getFirst(pathList)))
      {
         List<String> newList = pathList.subList(1,pathList.size());
         if (OSPRequestContext.getThreadLocal() != null && OSPRequestContext.getThreadLocal().tenantExists())
         {
            if (OSPRequestContext.getThreadLocal().getTenantId().equals(CollectionUtil.getFirst(newList)))
            {
               newList = newList.subList(1,newList.size());
            }
            pathList = newList;
         }
      }

      // Prepends "images" unless it is already the first path component, so "images/a.png" is not
      // doubled.
      if (!"images".equals(CollectionUtil.getFirst(pathList)))
      {
         List<String> imagesList = new ArrayList<>(pathList.size() + 1);
         imagesList.add("images");
         imagesList.addAll(pathList);
         pathList = imagesList;
      }

      rv.appendPath(pathList);
      return rv.toString();
   }
   
   
   /**
    * @return the url
    */
   public String getUrl()
   {
      return m_url != null ? m_url : "";
   }

   
   /**
    * @return the target
    */
   public String getTarget()
   {
      return m_target;
   }

   
   /**
    * @return the titleResourceId
    */
   public String getTitleResourceId()
   {
      return m_titleResourceId;
   }

   
   /**
    * @return the textResourceId
    */
   public String getTextResourceId()
   {
      return m_textResourceId;
   }


   /**
    * @return A Collection of tags identifying the pages this link is to appear on.
    */
   public Collection<? extends String> getTags()
   {
      return m_tags;
   }


   /**
    * @return the imageUrl
    */
   public String getImageUrl()
   {
      return m_imageUrl != null ? m_imageUrl : "";
   }
   
   @Override
   public String getLoggableName() {

      StringBuilder builder = new StringBuilder();

      // Parts are joined with "/"; an empty URL is skipped, so the name may begin with "/".
      if (StringUtil.isDefined(getUrl())) {
         builder.append(getUrl());
      }
      if (StringUtil.isDefined(getTarget()))
      {
         builder.append('/');
         builder.append(getTarget());
      }

      if (StringUtil.isDefined(getTextResourceId()))
      {
         builder.append('/');
         builder.append(getTextResourceId());
      }

      return builder.toString();
   }
   
   @Override
   public StringBuilder buildString(StringBuilder builder, int level)
   {

      StringUtil.toStringSimpleClass(builder, this, level);
      StringUtil.toString(builder, "URL", getUrl(), level + 1);
      StringUtil
         .toString(builder, "Image URL", getImageUrl(), level + 1);
      StringUtil
         .toString(builder, "Target", getTarget(), level + 1);
      StringUtil.toString(builder, "Text resource identifier",
         getTextResourceId(), level + 1);
      StringUtil.toString(builder, "Title resource identifier",
         getTitleResourceId(), level + 1);

      return builder;
   }


   /*
    * @see Object#toString()
    */
   @Override
   public final String toString()
   {
      return buildString(new StringBuilder(), 0).toString();
   }
}

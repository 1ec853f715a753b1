package internal.osp.oidp.service.attributes;

import internal.atlaslite.jcce.encoding.EncodingType;
import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.identity.IdentitySchema;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.attributes.userstore.UserStoreMapEntry;
import internal.osp.oidp.service.source.IDataSource;
import internal.osp.oidp.service.source.data.DataObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class AttributesUtil
{
   private AttributesUtil()
   {
   }

   /**
    * Same as the full overload with no requested names, which means every attribute is returned
    * under its mapped local names or, without a map, under its native names.
    */
   public static Collection<? extends AttributeSourceValue> toAttributeSourceValues(DataObject data, HasAttributeMapping<?> hasAttrMapping,
         IDataSource dataSrc, IdentitySchema identitySchema)
   {
      return toAttributeSourceValues(data, null, hasAttrMapping, dataSrc, identitySchema);
   }

   /**
    * An undefined requested name or one equal to the value's name returns the same instance;
    * otherwise a new value carries the requested name with the same data and encoding.
    */
   public static AttributeSourceValue mapToRequestedName(String requestedName, AttributeSourceValue attrSrcValue)
   {
      if (!StringUtil.isDefined(requestedName) || requestedName.equals(attrSrcValue.getName()))
         return attrSrcValue;
      else
         return new AttributeSourceValue(requestedName, attrSrcValue.getDataItemValues(), attrSrcValue.getEncodingType());
   }

   /**
    * The passed in {@link DataObject} has attributes that are in native format.
    * <p>
    * This method iterates over the attributes and matches them back to (mapped) local
    * attributes that were requested (if they were requested).  If a requested attribute
    * is found where native and local are same we do not map it back.
    * <p>
    * This method also will add non-requested attributes <i>if</i> there is no explicit
    * attribute mapping and no specific attributes were requested.
    * <p>
    * Simple pseudo:
    * <pre><code>
    *   if (nativeName is requested)
    *    if no map entry OR map entry native name differs
    *       add to results
    *   foreach mapped localName we have corresponding to nativeName
    *     if (localName is requested OR nothing specific requested)
    *       add to results
    * </code></pre>
    *
    * @param dataObject The attributes we read back from the native data source.
    * @param requestedLocalNames The requested local names from our attribute map.  Please note that a
    *       wild card * would <b>not</b> make any sense here as we are traversing the actual native data
    *       source.  Thus the actual attributes in the dataObject need to be used here.  If we have a
    *       requested name (or no explicit attr mapping) not in the dataObject we are not doing any
    *       inference regarding default settings, etc.
    * @param hasAttrMapping The attribute map
    * @param dataSrc The data source we read from.  Needed as we could have a configured
    *       {@link EncodingType} for the attribute(s) read, which would be role over to the returned {@link AttributeSourceValue}.
    *       Also for case sensitivity, we return the native name as is given by the {@link DataObject}
    *       attributes rather than the requested name.  Being an {@link IDataSource} we could
    *       indicate case sensitivity of attribute names.
    * @param identitySchema The identity schema for the data source.
    * @return The results.
    */
   @SuppressWarnings({ "unchecked", "rawtypes" })
   public static Collection<? extends AttributeSourceValue> toAttributeSourceValues(DataObject dataObject, Collection<? extends String> requestedLocalNames,
         HasAttributeMapping<?> hasAttrMapping, IDataSource dataSrc, IdentitySchema identitySchema)
   {
      // A null object or one with no attributes gives an empty list rather than null.
      if (dataObject == null)
         return Collections.emptyList();

      Map nativeAttrs = dataObject.getAttributes();

      if (CollectionUtil.isEmpty(nativeAttrs))
         return Collections.emptyList();

      // Native name comparison follows the data source's case sensitivity.
      Comparator<String> nameComparer = dataSrc.areAttributeNamesCaseSensitive()
         ? StringUtil.CASE_COMPARATOR : StringUtil.CASE_IGNORE_COMPARATOR;

      Collection<AttributeSourceValue> results = new ArrayList<AttributeSourceValue>(nativeAttrs.size());

      Iterator<Entry<String, Collection>> nativeAttrIter = nativeAttrs.entrySet().iterator();

      while (nativeAttrIter.hasNext())
      {
         Entry<String, Collection> nativeAttrEntry = nativeAttrIter.next();
         String nativeAttrName = nativeAttrEntry.getKey();
         EncodingType attrEncodingType = dataSrc.getAttrOutEncoding(nativeAttrName);

         // The native name match uses the requested collection's own contains, so its case
         // handling comes from that collection, not from nameComparer.
         if (requestedLocalNames != null && requestedLocalNames.contains(nativeAttrName))
         {
            MapEntry nativeMapEntry = hasAttrMapping.getAttributeMap().getEntry(nativeAttrName);

            // we do not add the attribute under its native name when the map entry has the same native name (prevent stuff like this: lastName (lastName : lastName, cn, displayName, givenName))
            if (nativeMapEntry == null || nameComparer.compare(nativeMapEntry.getNativeName(), nativeAttrEntry.getKey()) != 0)
            {
               AttributeSourceValue newAttrSrcValue = new AttributeSourceValue(nativeAttrEntry.getKey(), nativeAttrEntry.getValue(), attrEncodingType);
               newAttrSrcValue.setIdentityDataClassifier(identitySchema.getClassifier(nativeAttrEntry.getKey()));
               results.add(newAttrSrcValue);
            }
         }

         // if we do have an entry in the attrMap... we map our native back to the local attr names we know about
         // if we do not have an entry for the attribute we add it
         if (!hasAttrMapping.getAttributeMap().isEmpty())
         {
            Iterator<? extends String> localNamesIter = hasAttrMapping.getAttributeMap().getLocalNamesFromNativeName(nativeAttrEntry.getKey()).iterator();

            while (localNamesIter.hasNext())
            {
               String mappedLocalName = localNamesIter.next();

               // we add if they requested it or we did not ask for specific attributes and sort-of force map everything
               if (requestedLocalNames == null || requestedLocalNames.contains(mappedLocalName))
               {
                  AttributeSourceValue newAttrSrcValue = new AttributeSourceValue(mappedLocalName, nativeAttrEntry.getValue(), attrEncodingType);
                  newAttrSrcValue.setPropertiesFromMapEntry(hasAttrMapping.getAttributeMap().getEntry(mappedLocalName));
                  newAttrSrcValue.setIdentityDataClassifier(identitySchema.getClassifier(mappedLocalName));
                  results.add(newAttrSrcValue);
               }
            }
         }
         else // we force map them back
         {
            // the user did not provide explicit attr mapping.  we assume they are requesting back
            // the same native names.
            if (requestedLocalNames == null)
            {
               AttributeSourceValue newAttrSrcValue = new AttributeSourceValue(nativeAttrEntry.getKey(), nativeAttrEntry.getValue(), attrEncodingType);
               newAttrSrcValue.setIdentityDataClassifier(identitySchema.getClassifier(nativeAttrEntry.getKey()));
               results.add(newAttrSrcValue);
            }
         }
      }

      return results;
   }

   /**
    * Obtains those attributes that should be read back from the native data source
    * during a search.
    *
    * @param hasAttrMapping Attribute map
    * @return native names
    */
   @SuppressWarnings("unchecked")
   public static Collection<? extends String> getNativeSearchReadAttrs(HasAttributeMapping<? extends UserStoreMapEntry> hasAttrMapping)
   {
      // Only entries flagged for search read are used; an empty map returns an empty list.
      if (hasAttrMapping.getAttributeMap().getEntries().isEmpty())
         return Collections.emptyList();
      else // we do not map local name -> native name here, only the map entries flagged for search read are used
      {
         Collection<String> nativeReadAttrs = null;

         // Case-insensitive native names go into a TreeSet so that, for example, "Mail" and "mail"
         // collapse into one read attribute.
         if (hasAttrMapping.getAttributeMap().areNativeNamesCaseSensitive())
            nativeReadAttrs = new HashSet<String>(CollectionUtil.getHashInitialCapacity(hasAttrMapping.getAttributeMap().getEntries().size()));
         else
            nativeReadAttrs = new TreeSet<String>(StringUtil.CASE_IGNORE_COMPARATOR);

         Iterator<? extends Entry<String, ? extends UserStoreMapEntry>> mapEntriesIter = hasAttrMapping.getAttributeMap().getEntries().iterator();

         while (mapEntriesIter.hasNext())
         {
            UserStoreMapEntry mapEntry = mapEntriesIter.next().getValue();

            if (mapEntry.isSearchRead())
               nativeReadAttrs.add(mapEntry.getNativeName());
         }

         return nativeReadAttrs;
      }
   }

   /**
    * Requested local names become native names, unmapped names pass through as they are, and
    * duplicates collapse as in getNativeSearchReadAttrs; empty or null input gives an empty list.
    */
   public static Collection<? extends String> getNativeReadAttrs(HasAttributeMapping<?> hasAttrMapping, Collection<? extends String> requestedLocalNames)
   {
      if (CollectionUtil.isEmpty(requestedLocalNames))
         return Collections.emptyList();
      else
      {
         Collection<String> nativeReadAttrs = null;

         if (hasAttrMapping.getAttributeMap().areNativeNamesCaseSensitive())
            nativeReadAttrs = new HashSet<String>(CollectionUtil.getHashInitialCapacity(requestedLocalNames.size()));
         else
            nativeReadAttrs = new TreeSet<String>(StringUtil.CASE_IGNORE_COMPARATOR);

         Iterator<? extends String> requestedLocalNamesIter = requestedLocalNames.iterator();

         while (requestedLocalNamesIter.hasNext())
         {
            String requestedLocalName = requestedLocalNamesIter.next();
            String nativeName = requestedLocalName;
            MapEntry mapEntry = hasAttrMapping.getAttributeMap().getEntry(requestedLocalName);

            // see-if we map the attribute
            if (mapEntry != null)
               nativeName = mapEntry.getNativeName();

            // always add to the collection, i.e. use the 'wild-card' approach
            // i.e. if the attribute is not mapped, then we just ask for it as-is
            nativeReadAttrs.add(nativeName);
         }

         return nativeReadAttrs;
      }
   }

   /**
    * From the <code>attrsToWrite</code> local attribute names are mapped to their native equals.
    * Those local names <b>not</b> mapped in the attribute map will be used as is, the 'wild card' approach.
    *
    * @param attrsToWrite The attributes (name-values) supplied from the consumer requested by the {@link IAttributeSink}
    *
    * @param hasAttrMapping The attribute map to be used.
    * @return The attributes mapped to native names.
    */
   @SuppressWarnings("unchecked")
   public static Collection<? extends Entry<? extends String, ? extends Collection<?>>> getNativeWriteAttrs(
         Collection<? extends Entry<? extends String, ? extends Collection<?>>> attrsToWrite, HasAttributeMapping<?> hasAttrMapping)
   {
      // Unlike the read helpers, duplicates are kept: two local names mapped to one native name
      // produce two entries in input order.
      if (CollectionUtil.isEmpty(attrsToWrite))
         return Collections.emptyList();

      Collection<Entry<? extends String, ? extends Collection<?>>> nativeWriteAttrs = new ArrayList<Entry<? extends String, ? extends Collection<?>>>(attrsToWrite.size());
      Iterator<?> attrsToSetIter = attrsToWrite.iterator();

      // we map the to set attributes to native
      while (attrsToSetIter.hasNext())
      {
         Entry<? extends String, ?> toSetEntry = (Entry<? extends String, ?>)attrsToSetIter.next();
         MapEntry mapEntry = hasAttrMapping.getAttributeMap().getEntry(toSetEntry.getKey());

         // if we have a mapping then set the native name...
         if (mapEntry != null)
            nativeWriteAttrs.add(CollectionUtil.newEntry(mapEntry.getNativeName(), (Collection<?>)toSetEntry.getValue()));
         else // did not map the attribute, just use it as is (i.e. wild card approach)
            nativeWriteAttrs.add(CollectionUtil.newEntry(toSetEntry.getKey(), (Collection<?>)toSetEntry.getValue()));
      }

      return nativeWriteAttrs;
   }

   /**
    * Converts a name-to-classifier map into classifier-to-names, grouped by classifier type, in an
    * unmodifiable final form.
    */
   public static Map<? extends IdentityDataClassifier, ? extends Collection<? extends String>> createClassifierToNameMap(
        Map<? extends String, ? extends IdentityDataClassifier> classifierByAttributeNameMap)
   {
      Collection<IdentityAttribute> identityAttrs = new ArrayList<IdentityAttribute>(classifierByAttributeNameMap.size());

      for (Map.Entry<? extends String, ? extends IdentityDataClassifier> classifierMapEntry : classifierByAttributeNameMap.entrySet())
         identityAttrs.add(new IdentityAttribute(classifierMapEntry.getKey(), classifierMapEntry.getValue()));

      return finalClassifierToNameMap(createClassifierToNameMap(identityAttrs));
   }

   public static Map<IdentityDataClassifier, ArrayList<IdentityAttribute>> createClassifierToNameMap(Collection<? extends IdentityAttribute> identityAttrs)
   {
      // Keyed by TYPE_COMPARATOR, so classifiers of the same type share one list even if they
      // differ in priority.
      Map<IdentityDataClassifier, ArrayList<IdentityAttribute>> classifierToNameMap = new TreeMap<IdentityDataClassifier, ArrayList<IdentityAttribute>>(
            IdentityDataClassifier.TYPE_COMPARATOR);

      for (IdentityAttribute identityAttr : identityAttrs)
      {
         IdentityDataClassifier classifier = identityAttr.getClassifier();
         ArrayList<IdentityAttribute> toOpenEntries = classifierToNameMap.get(classifier);

         if (toOpenEntries == null)
         {
            toOpenEntries = new ArrayList<IdentityAttribute>(5);
            classifierToNameMap.put(classifier, toOpenEntries);
         }

         toOpenEntries.add(identityAttr);
      }

      // for each list we are adding we need to order them by priority
      Iterator<ArrayList<IdentityAttribute>> classifierEntriesIter = classifierToNameMap.values().iterator();

      while (classifierEntriesIter.hasNext())
      {
         ArrayList<IdentityAttribute> classifierEntries = classifierEntriesIter.next();

         // Within a type, attributes are ordered by classifier priority; List.sort is stable, so
         // equal priorities keep their input order.
         classifierEntries.sort((IdentityAttribute one, IdentityAttribute two) -> {return IdentityDataClassifier.PRIORITY_COMPARATOR.compare(one.getClassifier(), two.getClassifier());});
      }

      return classifierToNameMap;
   }

   public static Map<? extends IdentityDataClassifier, ? extends Collection<? extends String>> finalClassifierToNameMap(
      Map<? extends IdentityDataClassifier, ? extends Collection<? extends IdentityAttribute>> classifierToOpenEntries)
   {
      Map<IdentityDataClassifier, Collection<String>> classifierToNames = new TreeMap<IdentityDataClassifier, Collection<String>>(IdentityDataClassifier.TYPE_COMPARATOR);

      for (Map.Entry<? extends IdentityDataClassifier, ? extends Collection<? extends IdentityAttribute>> classifierEntry : classifierToOpenEntries.entrySet())
      {
         Collection<String> names = new ArrayList<String>(classifierEntry.getValue().size());

         for (IdentityAttribute identityAttr : classifierEntry.getValue())
            names.add(identityAttr.getName());

         classifierToNames.put(classifierEntry.getKey(), names);
      }

      // The result is passed through CollectionUtil.finalize before being returned.
      return CollectionUtil.finalize(classifierToNames);
   }

   public static class IdentityAttribute
   {
      private final String m_name;
      private final IdentityDataClassifier m_classifier;

      public IdentityAttribute(String name, IdentityDataClassifier classifier)
      {
         m_name = name;
         m_classifier = classifier;
      }

      public String getName()
      {
         return m_name;
      }

      public IdentityDataClassifier getClassifier()
      {
         return m_classifier;
      }
   }
}

package internal.osp.oidp.service.oauth2.oic;

import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.jwt.claims.JWTArrayOfStrings;
import internal.atlaslite.jcce.jwt.claims.JWTClaim;
import internal.atlaslite.jcce.jwt.claims.JWTClaimDefinition;
import internal.atlaslite.jcce.jwt.claims.JWTString;
import internal.atlaslite.jcce.jwt.claims.JWTUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.ObjectUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.attributes.AttributeSourceValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
  A container class, but implemented as an object to encapsulate behavior around
  the mapping of effective claims.
 */

public class EffectiveClaims
implements HasId, HasBuildString, HasLoggableName
  {
  //
  // Members
  // 
  
  /** The claim name. */
  private final String m_name;
  
  /** The collection of local attribute names claim- and contract-mapped to this claim. */
  private final Map<? extends String,? extends Collection<? extends String>> m_claimToLocal;
  
  /**
   * Container of local names to claim name.  If a claim is mapped with
   * multiple local attribtes, then this is a many-to-one mapping.  This map
   * points to a single claim name and is the converse representation of
   * m_claimToLocal.
   */
  private final Map<? extends String,? extends String> m_localToClaim;
  
  /**
   * Flag used to indicate whether some claim is mapped to more than one local
   * attribute.
   */
  private final boolean m_haveDuplicates;
  
  /**
   * If <code>true</code>, the claims have unconditional access.
   */
  private final boolean m_accessUnconditional;
  
  //
  // Constructors
  //
  /**
   * Creates an instance for a single local attribute.
   *
   * @param claimName a valid, defined OIDC claim name.
   * @param localName a local attribute name in the current domain.
   * @param unconditionalAccess <code>true</code> if access to this claim has
   * no conditions.  Some conditions simply forgo release of the claim because
   * it is not available.  For example, if the <em>email</em> claim has an
   * attribute mapping that does not produce a matching local value, the caller
   * is implicitly denied access to the claim because it does not exist.  If,
   * on the other hand, access to the claim is predicated on some decision
   * (user's consent or some other factor), the access conditions would be
   * false, and a caller should forgo the claim even if the underlying data
   * exists.
   */
  public EffectiveClaims(
    String claimName,
    String localName,
    boolean unconditionalAccess)
    {
    // One local attribute yields a singleton mapping. That mapping has no duplicates, so every
    // value gets priority 0.
    this(claimName,Collections.singleton(localName),unconditionalAccess);
    }
  
  /**
   * Creates an instance.
   *
   * @param claimName a valid, defined OIDC claim name.
   * @param localNames non-empty collection of local attribute names in the
   * current domain.
   * @param unconditionalAccess <code>true</code> if access to this claim has
   * no conditions.  Some conditions simply forgo release of the claim because
   * it is not available.  For example, if the <em>email</em> claim has an
   * attribute mapping that does not produce a matching local value, the caller
   * is implicitly denied access to the claim because it does not exist.  If,
   * on the other hand, access to the claim is predicated on some decision
   * (user's consent or some other factor), the access conditions would be
   * false, and a caller should forgo the claim even if the underlying data
   * exists.
   */
  public EffectiveClaims(
    String claimName,
    Collection<? extends String> localNames,
    boolean unconditionalAccess)
    {
    // The claim maps to itself in a one-entry map. claimToLocal may in general hold other claim
    // keys too; the name here only labels the instance.
    this(claimName,Collections.singletonMap(claimName,localNames),unconditionalAccess);
    }

  /**
   * Creates an instance based on the attribute mappings of a single claim.
   *
   * @param claimName a valid, defined OIDC claim name.
   * @param claimToLocal non-empty collection of local attribute names in the
   * current domain.
   * @param unconditionalAccess <code>true</code> if access to this claim has
   * no conditions.  Some conditions simply forgo release of the claim because
   * it is not available.  For example, if the <em>email</em> claim has an
   * attribute mapping that does not produce a matching local value, the caller
   * is implicitly denied access to the claim because it does not exist.  If,
   * on the other hand, access to the claim is predicated on some decision
   * (user's consent or some other factor), the access conditions would be
   * false, and a caller should forgo the claim even if the underlying data
   * exists.
   */
  public EffectiveClaims(
    String claimName,
    Map<? extends String,? extends Collection<? extends String>> claimToLocal,
    boolean unconditionalAccess)
    {
    m_name = claimName;
    m_claimToLocal = claimToLocal;
    m_accessUnconditional = unconditionalAccess;
    
    // An empty mapping produces an empty local-to-claim map, and mapToNative then drops every
    // attribute.
    if (!claimToLocal.isEmpty())
      {
      Map<String,String> ltc = new HashMap<String,String>();
      
      boolean havedups = false;
      for (Map.Entry<? extends String,? extends Collection<? extends String>> next :
        claimToLocal.entrySet())
        {
        int maps = 0;
        for (String nestedNext : next.getValue())
          {
          // If the same local name appears under two claims, the later entry in iteration order
          // overwrites the earlier one, so each local name resolves to exactly one claim.
          ltc.put(nestedNext,next.getKey());
          ++maps;
          }
        
        // This flags a claim that has more than one local name, not a repeated local name.
        // Example: {"email":["mail","altMail"]} sets the flag.
        havedups |= (maps > 1);
        }
      
      if (ltc.size() == 1)
        {
        // A single-entry result is stored as a singleton map. Either way the map is unmodifiable,
        // because getLocalAttrNames exposes its key set directly.
        m_localToClaim = Collections.singletonMap(CollectionUtil.getFirst(ltc.keySet()),CollectionUtil.getFirst(ltc.values()));
        }
      else m_localToClaim = Collections.unmodifiableMap(ltc);
      
      m_haveDuplicates = havedups;
      }
    else
      {
      m_localToClaim = Collections.emptyMap();
      m_haveDuplicates = false;
      }
    }
  
  /**
   * Returns <code>true</code> if some claim is mapped to more than one local
   * attribute.
   */
  protected boolean isHaveDuplicates()
    {
    return(m_haveDuplicates);
    }

  //
  // EffectiveClaims Interface
  //
  /**
   * Gets the name of the logical claim.
   *
   * @return the claim name on the client side.
   */
  public String getName()
    {
    return(m_name);
    }
  
  /**
   *{@inheritDoc}
   */
  @Override
  public String getId()
    {
    return(getName());
    }
  
  /**
   * Returns <code>true</code> if the claims have unconditional access.
   */
  public boolean isAccessUnconditional()
    {
    return(m_accessUnconditional);
    }
  
  /**
   * Gets the name of the set of local attributes claim- and contract-mapped to
   * this logical claim, as an indication of what names were resolved.
   *
   * @return a collection of local attribute names that were resolved
   * on the server side.
   */
  public Collection<? extends String> getLocalAttrNames()
    {
    return(m_localToClaim.keySet());
    }
  
  /**
   * Maps the given list of attributes into a set of claims.
   *
   * @param attrs the live, non-empty collection of {@link AttributeSourceValue
   * attribute values}.  It is presumed that a contract mapper already scrubbed
   * the collection for attributes that are not mapped.
   * 
   * @return a <code>Collection</code> of {@link JWTClaim}s, which may be empty.
   */
  public Collection<? extends JWTClaim<?>> mapToClaims(
    Collection<? extends AttributeSourceValue> attrs)
    {
    // mapToNative has already grouped the values per claim, in priority order. For claims without
    // sub-definitions it has also trimmed each list to the highest-priority entry.
    Map<? extends String,? extends Collection<? extends AttributeSourceValue>> map = mapToNative(attrs);
    
    Collection<? extends JWTClaim<?>> answer = Collections.emptyList();
    if (!CollectionUtil.isEmpty(map))
      {
      Collection<JWTClaim<?>> temp = new ArrayList<JWTClaim<?>>(map.size());
      
      for (Map.Entry<? extends String,? extends Collection<? extends AttributeSourceValue>> next :
        map.entrySet())
        {
        ClaimDefinition def = ClaimDefinition.getByName(next.getKey());
        
        // A known claim definition; check whether any value matches a sub-definition's classifier.
        if (def != null)
          {
          // The scan stops at the first value whose classifier matches the type of any
          // sub-definition. A single match is enough to switch to component-based building.
          boolean isMultiClassified = false;
          if (!CollectionUtil.isEmpty(def.getSubDefinitions()))
            {
            Iterator<? extends ClaimDefinition> subDefIt = def.getSubDefinitions().iterator();
            while (subDefIt.hasNext() && !isMultiClassified)
              {
              ClaimDefinition subDef = subDefIt.next();
              for (Iterator<? extends AttributeSourceValue> nestedIt = next.getValue().iterator();
                nestedIt.hasNext() && !isMultiClassified; )
                {
                AttributeSourceValue attr = nestedIt.next();
                if (subDef.getClassifier() != null
                 && attr.getIdentityDataClassifier() != null
                 && IdentityDataClassifier.TYPE_COMPARATOR.compare(subDef.getClassifier(),
                   attr.getIdentityDataClassifier()) == 0)
                  isMultiClassified = true;
                }
              }
            }
          
          // If there are multiple classifiers, we need a classifier-to-value mapping.
          if (!isMultiClassified)
            {
            // With no classifier match, only the first value, which is the highest priority, is
            // used, and any other values are ignored.
            temp.add(def.getClaim(CollectionUtil.getFirst(next.getValue()).getDataItemValues()));
            }
          else
            {
            // Values are grouped by classifier type under TYPE_COMPARATOR, so classifiers that
            // compare as the same type share one list. Values with no classifier are dropped.
            Map<IdentityDataClassifier,Collection<String>> sub =
              new TreeMap<IdentityDataClassifier,Collection<String>>(IdentityDataClassifier.TYPE_COMPARATOR);
            
            for (AttributeSourceValue nestedNext : next.getValue())
              {
              if (nestedNext.getIdentityDataClassifier() != null)
               {
               Collection<String> vals = sub.get(nestedNext.getIdentityDataClassifier());
               if (vals == null)
                 {
                 vals = new ArrayList<String>();
                 sub.put(nestedNext.getIdentityDataClassifier(),vals);
                 }
               
               vals.addAll(nestedNext.getDataItemValues());
               }
              }
            
            temp.add(def.getClaimFromComponentValues(sub));
            }
          }
        
        // No claim definition, so we just need the first value.
        else
          {
          AttributeSourceValue attr = CollectionUtil.getFirst(next.getValue());
          
          // This is a non-reserved claim, but there are restrictions on
          // conversions of numbers to integers.
          boolean handled = false;
          JWTClaimDefinition jwtd = JWTUtil.getClaimDefinition(next.getKey());
          // Only scalar numeric JWT claims are converted; numeric array claims fall through to the
          // string handling below. The value goes through Long.parseLong, so a decimal such as
          // "1.5" or an out-of-range number becomes a string claim.
          if (jwtd != null && jwtd.isJsonNumber() && !jwtd.isJsonArray())
            {
            // Convert to integer.
            try
              {
              temp.add(new JWTClaim<Number>((JWTClaimDefinition<Number>)jwtd,
                Long.parseLong(attr.getDataItemValue())));
              
              handled = true;
              }
            
            // An exception here means the value is not a valid number, so
            // rather than generate an error, fall back to a string claim.
            catch (NumberFormatException e)
              {
              // Handled below as a string claim.
              }
            }
          
          if (!handled)
            {
            // A multi-valued attribute becomes a string-array claim, and any other attribute
            // becomes a single string. Only the first attribute in the list is used in both cases.
            if (attr.isMultiValued())
              {
              temp.add(new JWTClaim<Collection<String>>(new JWTArrayOfStrings(next.getKey()),attr.getDataItemValues()));
              }
            else
              {
              temp.add(new JWTClaim<String>(new JWTString(next.getKey()),attr.getDataItemValue()));
              }
            }
          }
        }
      
      answer = Collections.unmodifiableCollection(temp);
      }
    
    return(answer);
    }
  
  /**
   * Acquires the native claims that map to the given <var>attrs</var>.  The
   * native claims may in fact be out of order in the sense that an application
   * may ask for e.g. "phone_number" and "phone_number_verified", but because
   * the definitions belong to different tree branches, that order will not
   * appear in this structure.  This method, however, just converts the
   * attributes to the native representation.
   * 
   * @param attrs the non-empty list of {@link AttributeSourceValue} instances
   * that are to be mapped.
   *
   * @return if there are no recognized native claims, this will be an empty map.
   */
  public Map<? extends String,? extends Collection<? extends AttributeSourceValue>> mapToNative(
    Collection<? extends AttributeSourceValue> attrs)
    {
    // Phase 1: Accumulate items.
    Map<String,List<ValueEntry>> temp = new HashMap<String,List<ValueEntry>>();
    
    for (AttributeSourceValue attrNext : attrs)
      {
      // Attributes whose local name is not in this mapping are skipped, which can leave the result
      // smaller than the input or empty.
      String claimName = m_localToClaim.get(attrNext.getName());
      
      // This should not be null, but if it is, just ignore it.
      if (claimName != null)
        {
        List<ValueEntry> vals = temp.get(claimName);
        if (vals == null)
          {
          vals = new ArrayList<ValueEntry>();
          temp.put(claimName,vals);
          }
        
        // The position of the local name in the claim mapping determines the priority.
        Collection<? extends String> cands = m_claimToLocal.get(claimName);
        // The priority is the position of the local name in the claim's candidate list. Example:
        // for candidates ["mail","altMail"], a value from "altMail" gets 1. A name not found in
        // the list gets the list size, which sorts it last. A single-candidate list gives 0.
        if (cands != null && cands.size() != 1)
          {
          int i = 0;
          for (String nestedNext : cands)
            {
            if (nestedNext.equals(attrNext.getName())) break;
            ++i;
            }
          
          vals.add(new ValueEntry(attrNext,i));
          }
        else vals.add(new ValueEntry(attrNext,0));
        }
      }
    
    // Phase 2: Sort if desired.  Remove otherwise.
    Map<String,Collection<? extends AttributeSourceValue>> answer = new HashMap<String,Collection<? extends AttributeSourceValue>>();
    for (Map.Entry<String,List<ValueEntry>> next : temp.entrySet())
      {
      // Only sort if more than 1.
      if (next.getValue().size() > 1)
        {
        // The sort is ascending, so the lowest index, which is the highest priority, comes first.
        // The list sort is stable, so equal priorities keep the order the attributes arrived in.
        // Subtraction cannot overflow here, because priorities are small non-negative indexes.
        next.getValue().sort((a,b) -> a.getPriority()-b.getPriority());
        }
      
      // Multi-claims are generated by attribute mappings that attempt to produce
      // a logical information hierarchy where none is mapped, but the mapping
      // contract attempts to place them all under a single claim.  Here we simply
      // remove multi-attribute claims where sub-definitions are not defined.
      ClaimDefinition def = ClaimDefinition.getByName(next.getKey());
      if (def == null || CollectionUtil.isEmpty(def.getSubDefinitions()))
        {
        // This keeps only the entries that equal the first one. ValueEntry equality is the same
        // value reference plus the same priority, so in practice just the highest-priority value
        // survives.
        if (next.getValue().size() > 1) next.getValue().retainAll(Collections.singleton(next.getValue().get(0)));
        }
      
      Collection<AttributeSourceValue> vals = new ArrayList<AttributeSourceValue>(next.getValue().size());
      for (ValueEntry nestedNext : next.getValue())
        {
        vals.add(nestedNext.getValue());
        }
      
      answer.put(next.getKey(),vals);
      }
    
    return(answer);
    }

  //
  // Object Interface
  //
  /**
   *{@inheritDoc}
   */
  @Override
  public int hashCode()
    {
    // Identity is the claim name alone, so two instances with different mappings but the same name
    // are equal and hash alike.
    return(getName().hashCode());
    }
  
  /**
   *{@inheritDoc}
   */
  @Override
  public boolean equals(
    Object o)
    {
    if (this == o) return(true);
    else
    if (o instanceof EffectiveClaims) return(getName().equals(((EffectiveClaims)o).getName()));
    
    return(false);
    }
  
  //
  // HasLoggableName Interface
  //
  /**
   * {@inheritDoc}
   */
  @Override
  public String getLoggableName()
    {
    return(getName());
    }
  
  //
  // HasBuildString Interface
  //
  /**
   * {@inheritDoc}
   */
  @Override
  public StringBuilder buildString(
    StringBuilder target,
    int indent)
    {
    // The output lists the claim-to-local mapping as it was given, not the derived local-to-claim
    // map. It is used only for diagnostic text.
    StringUtil.toStringSimpleClass(target,this,indent);
    StringUtil.toString(target,"Name",getName(),indent+1);
    
    if (!m_claimToLocal.isEmpty())
      {
      for (Map.Entry<? extends String,? extends Collection<? extends String>> next :
        m_claimToLocal.entrySet())
        {
        target.append(StringUtil.getSpaces(indent+2)).append(next.getKey()).append(':');
        target.append(StringUtil.toSingleString(next.getValue()));
        target.append('\n');
        }
      }
    
    return(target);
    }

  /**
   * {@inheritDoc}
   */
  @Override
  public final String toString()
    {
    return(buildString(new StringBuilder(),0).toString());
    }
  
  //
  // Inner Classes
  //
  
  /**
   * Logical tuple of value and priority for acquired values.  The value is a
   * local attribute value, and the priority redundantly maps the position of
   * the local name in the complete claim mapping.  <em>Lower</em> values have
   * <em>higher</em> priority.  Priority exists only when the effective claims
   * represent a many-to-one mapping.
   */
  private static class ValueEntry
  implements HasBuildString
    {
    //
    // Members
    //
    
    /** The value being contained (local attribute value). */
    private final AttributeSourceValue m_value;
    
    /** The resolved priority given the set of duplicates. */
    private final int m_priority;
    
    //
    // Constructors
    //
    /**
     * Constructor.
     */
    ValueEntry(
      AttributeSourceValue value,
      int priority)
      {
      // The priority is the index within the claim's candidate list, and lower sorts first. A
      // single-candidate mapping always uses 0.
      m_value = value;
      m_priority = priority;
      }
    
    //
    // ValueEntry Interface
    //
    /** The value being contained (local attribute value). */
    public AttributeSourceValue getValue()
      {
      return(m_value);
      }
    
    /** The resolved priority given the set of duplicates. */
    public int getPriority()
      {
      return(m_priority);
      }
    
    //
    // Object Interface
    //
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(
      Object o)
      {
      if (this == o) return(true);
      else
      if (o instanceof ValueEntry) return(ObjectUtil.areReferencesEqual(getValue(),((ValueEntry)o).getValue()) && getPriority() == (((ValueEntry)o).getPriority()));
      
      return(false);
      }
    
    //
    // HasBuildString Interface
    //
    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuilder buildString(
      StringBuilder target,
      int indent)
      {
      target.append(getValue().getName()).append('[').append(getPriority()).append(']');
      return(target);
      }
  
    /**
     * {@inheritDoc}
     */
    @Override
    public final String toString()
      {
      return(buildString(new StringBuilder(),0).toString());
      }
    }
  }

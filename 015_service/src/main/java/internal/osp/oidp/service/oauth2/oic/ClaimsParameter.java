package internal.osp.oidp.service.oauth2.oic;

import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.json.jackson.ObjectMapperFactory;
import internal.osp.framework.OSPRequestContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

/**
  A mapping to the OpenID Connect "claims" parameter.  An instance of
  this object can be constructed from either an incoming authorization
  request or from the serialized JSON of an existing instance.
 */

public class ClaimsParameter
implements HasBuildString, HasToJson
  {
  //
  // Constants
  //
  /**
   * A constraint set that is used to represent a claim without constraints,
   * avoiding the numerous null checks that array/collection membership tests
   * require.  In this case, it is possible to create a {@link ClaimConstraints}
   * instance that has no counterpart within the <em>claims</em> parameter, but
   * for convenience we are willing to incur the additional space overhead.
   */
  private static final ClaimConstraints DEFAULT_CONSTRAINTS =
    new DefaultClaimConstraints();
  
  //
  // Members
  //
  
  /**
   * Claims requested for use in the user info, keyed by claim identifer.
   */
  private final Map<String,ClaimConstraints> m_userInfoClaims =
    new TreeMap<String,ClaimConstraints>(StringUtil.CASE_COMPARATOR);
  
  /**
   * Claims requested for use in the id_token, keyed by claim identifer.
   */
  private final Map<String,ClaimConstraints> m_idTokenClaims =
    new TreeMap<String,ClaimConstraints>(StringUtil.CASE_COMPARATOR);
  
  //
  // Constructors
  //
  
  /**
   * Creates an instance from the incoming authorization request.
   *
   * @throws CoreException if the claims parameter is defined but invalid.
   * @throws IllegalStateException if this constructor is called anywhere but
   * within the context of a request.
   */
  public ClaimsParameter()
  throws CoreException
    {
    // The no-argument form reads from the current thread's request context, so it only works on a
    // thread that is serving a request; elsewhere it fails fast instead of quietly producing an
    // empty instance.
    OSPRequestContext context = OSPRequestContext.getThreadLocal();
    if (context == null)
      {
      throw(new IllegalStateException(
        "This constructor must be called only in the context of a request."));
      }
    
    // An absent or empty "claims" parameter is not an error. The instance is left with both maps
    // empty, and every getter then returns an empty collection or null.
    String claimsValue = context.getParameter("claims");
    if (StringUtil.isDefined(claimsValue))
      {
      fromString(claimsValue);
      }
    }

  /**
   * Creates an instance from the serialized JSON form.
   *
   * @param value a string in JSON format that can be interpreted as a claims
   * parameter in the authorization request.
   *  
   * @throws IllegalArgumentException if the <var>value</var> is not defined.
   * @throws CoreException if the string cannot be properly reconstituted as an
   * instance.
   */
  public ClaimsParameter(
    String value)
  throws CoreException
    {
    // Unlike the request constructor, an undefined string is rejected here, because a serialized
    // instance is expected to carry content.
    if (!StringUtil.isDefined(value))
      {
      throw(new IllegalArgumentException(
        "Serialized JSON string may not be null or empty."));
      }
    
    fromString(value);
    }
  
  //
  // HasToJson Interface
  //
  private void claimsToJson(
    JSONHandler jsonHandler,
    String claimsName,
    Collection<? extends Map.Entry<? extends String,? extends ClaimConstraints>>
      claims)
  throws IOException
    {
    // A section with no claims is left out entirely rather than written as an empty object, so an
    // empty instance serializes to "{}".
    if (!CollectionUtil.isEmpty(claims))
      {
      jsonHandler.name(claimsName);
      jsonHandler.startObject();
      
      for (Map.Entry<? extends String,? extends ClaimConstraints> next :
        claims)
        {
        // Each claim name is written in the map's case-insensitive order, not in the order the
        // request listed it.
        jsonHandler.name(next.getKey());

        // A claim with no essential flag, no value and no values is written as JSON null. This
        // matches the request form, where a bare claim name maps to null, and it is how
        // DEFAULT_CONSTRAINTS entries round-trip back to DEFAULT_CONSTRAINTS in fromString.
        if (!next.getValue().isEssential()
         && !StringUtil.isDefined(next.getValue().getValue())
         && CollectionUtil.isEmpty(next.getValue().getValues()))
          {
          jsonHandler.nullValue();
          }
        else
          {
          jsonHandler.startObject();
          // Only a true essential flag is written, because false is what an absent key reads back
          // as. Example: {"essential":false} serializes as null.
          if (next.getValue().isEssential())
            {
            jsonHandler.name("essential").booleanValue(true);
            }
          
          // This is written inline instead of delegating to the constraint's own toJson, so that
          // "value" is written as well as "essential" and "values".
          if (StringUtil.isDefined(next.getValue().getValue()))
            {
            jsonHandler.name("value").stringValue(
              next.getValue().getValue());
            }
          
          if (!CollectionUtil.isEmpty(next.getValue().getValues()))
            {
            jsonHandler.name("values");
            jsonHandler.startArray();
            for (String value : next.getValue().getValues())
              {
              jsonHandler.stringValue(value);
              }
            jsonHandler.endArray();
            }
          jsonHandler.endObject();
          }
        }

      jsonHandler.endObject();
      }
    }
  
  /**
   *{@inheritDoc}
   */
  @Override
  public void toJson(
    JSONHandler jsonHandler)
  throws IOException
    {
    // The userinfo section is written before id_token. Each section is present only if it has at
    // least one claim.
    jsonHandler.startObject();
    
    claimsToJson(jsonHandler,"userinfo",getUserInfoClaims());
    claimsToJson(jsonHandler,"id_token",getIdTokenClaims());

    jsonHandler.endObject();
    }
  
  /**
   * Any parse failure is wrapped in a CoreException, so callers see one exception type whether the
   * JSON is malformed or has the wrong shape. Entries are added to the existing maps, not in place
   * of them.
   */
  private void fromString(
    String claimsValue)
  throws CoreException
    {
    JsonClaimsParameter temp;
    
    try
      {
      // Only the shape declared by JsonClaimsParameter is mapped here. Whether unknown top-level
      // members are rejected or ignored depends on how the shared mapper is configured.
      temp = ObjectMapperFactory.getMapperInstance().readValue(
        claimsValue,JsonClaimsParameter.class);   
      }
    
    catch (IOException e)
      {
      throw(new CoreException(
        new LoggableMessage("Invalid \"claims\" parameter value.",
        Level.SEVERE),e));
      }
    
    // Missing "userinfo" or "id_token" sections come back as empty maps from the getters, so no
    // null check is needed on the loops.
    for (Map.Entry<String,JsonClaimConstraints> next :
      temp.getUserInfo().entrySet())
      {
      ClaimConstraints claim = next.getValue();
      // A null value (the claim name with no constraint object) is replaced by the shared default.
      // The maps therefore never hold null, and lookups return null only for absent names.
      if (claim == null) claim = DEFAULT_CONSTRAINTS;
      
      // Keys compare case-insensitively, so two names that differ only in case collapse into one
      // entry, and the later one wins.
      m_userInfoClaims.put(next.getKey(),claim);
      }
    
    for (Map.Entry<String,JsonClaimConstraints> next :
      temp.getIdToken().entrySet())
      {
      ClaimConstraints claim = next.getValue();      
      if (claim == null) claim = DEFAULT_CONSTRAINTS;
      
      m_idTokenClaims.put(next.getKey(),claim);
      }
    }
  
  //
  // ClaimsParameter Interface
  //
  
  /**
   * Returns an unmodifiable collection containing the key/value mappings for
   * the claims requested that will be returned in the user info document.
   *
   * @return a possibly empty collection containing the claims requested for
   * the user info document.  This collection contains
   * {@link ClaimConstraints} instances.
   */
  public Collection<? extends Map.Entry<? extends String,? extends ClaimConstraints>>
    getUserInfoClaims()
    {
    // This is a live view. It reflects the map as it stands, but callers cannot change it through
    // the view.
    return(Collections.unmodifiableCollection(m_userInfoClaims.entrySet()));
    }

  /**
   * Returns an unmodifiable collection of claim names corresponding to the
   * {@link #getUserInfoClaims claims requested for the user info document}.
   *
   * @return an unmodifiable collection of claim names corresponding to the
   * {@link #getUserInfoClaims claims requested for the user info document}.
   * 
   * @see #getUserInfoClaims()
   */
  public Collection<? extends String> getUserInfoClaimNames()
    {
    return(Collections.unmodifiableCollection(m_userInfoClaims.keySet()));
    }
  
  /**
   * Returns the constraints placed on a claim to be returned as part of the
   * user information.
   *
   * @param claim the name of a query claim
   * 
   * @return the constraints on the claim, which may be a default implementation
   * if there are no actual parameter constraints, or null if the indicated
   * <var>claim</var> is not included in the parameter.  Do not assume that null
   * or a default implementation indicates the claim is to be ignored (though it
   * certainly may be).
   */
  public ClaimConstraints getUserInfoClaim(
    String claim)
    {
    return(m_userInfoClaims.get(claim));
    }    
  
  /**
   * Returns an unmodifiable collection containing the key/value mappings for
   * the claims requested that will be returned in the id token.
   *
   * @return a possibly empty collection containing the claims requested for
   * the id token.
   *
   * @see #getIdTokenClaimNames()
   */
  public Collection<? extends Map.Entry<? extends String,? extends ClaimConstraints>>
    getIdTokenClaims()
    {
    return(Collections.unmodifiableCollection(m_idTokenClaims.entrySet()));
    }
  
  /**
   * Returns an unmodifiable collection of claim names corresponding to the
   * {@link #getIdTokenClaims claims requested for the id token}.
   *
   * @return an unmodifiable collection of claim names corresponding to the
   * {@link #getIdTokenClaims claims requested for the id token}.
   * 
   * @see #getIdTokenClaims()
   */
  public Collection<? extends String> getIdTokenClaimNames()
    {
    return(Collections.unmodifiableCollection(m_idTokenClaims.keySet()));
    }
  
  /**
   * Returns the constraints placed on a claim to be returned as part of the
   * id token.
   *
   * @param claim the name of a query claim
   * 
   * @return the constraints on the claim, which may be a default implementation
   * if there are no actual parameter constraints, or null if the indicated
   * <var>claim</var> is not included in the parameter.  Do not assume that null
   * or a default implementation indicates the claim is to be ignored (though it
   * certainly may be).
   */
  public ClaimConstraints getIdTokenClaim(
    String claim)
    {
    return(m_idTokenClaims.get(claim));
    }
  
  /**
   * Returns <code>true</code> iff some requested claim has a specified
   * value or set of acceptable values.  This can be used as a quick check to
   * determine to what extent claim processing may be required.
   */
  public boolean hasAnySpecifiedValues()
    {
    // Only value and values count here; a claim that is merely essential does not make this method
    // return true. The user info claims are checked first, and the method stops at the first
    // match.
    for (ClaimConstraints next : m_userInfoClaims.values())
      {
      if (StringUtil.isDefined(next.getValue())
       || !CollectionUtil.isEmpty(next.getValues()))
        {
        return(true);
        }
      }
    
    for (ClaimConstraints next : m_idTokenClaims.values())
      {
      if (StringUtil.isDefined(next.getValue())
       || !CollectionUtil.isEmpty(next.getValues()))
        {
        return(true);
        }
      }
    
    return(false);
    }
  
  //
  // HasBuildString Interface
  //
  
  /**
   *{@inheritDoc}
   */
  @Override
  public StringBuilder buildString(
    StringBuilder target,
    int indent)
    {
    StringUtil.toStringSimpleClass(target,this,indent);
    
    // Only claim names are listed here; the constraints themselves are not shown. id_token is
    // listed before userinfo, which is the reverse of the JSON order.
    if (!CollectionUtil.isEmpty(getIdTokenClaimNames()))
      {
      StringUtil.toString(target,"id_token",
        StringUtil.toSingleString(getIdTokenClaimNames()),indent+1);
      }
    if (!CollectionUtil.isEmpty(getUserInfoClaimNames()))
      {
      StringUtil.toString(target,"userinfo",
        StringUtil.toSingleString(getUserInfoClaimNames()),indent+1);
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
   * Represents the set of constraints on an individual claim.
   */
  public static interface ClaimConstraints
  extends HasBuildString, HasLoggableName, HasToJson
    {
    /**
     * Returns the value to be mapped to the <code>essential</code> claim
     * parameter.
     *
     * @return the value of the {@link #isEssential()} property, or false if no
     * claim parameter with an <code>essential</code> keyword was specified.
     */
    public boolean isEssential();
    
    /**
     * Returns the value to be mapped to the <code>value</code> claim parameter.
     *
     * @return the actual value of the claim requested, or an undefined string
     * if no <code>value</code> keyword was specified.
     */
    public String getValue();
    
    /**
     * Returns the value to be mapped to the <code>values</code> claim
     * parameter.
     *
     * @return an unmodifiable collection of relevant values to be used in
     * satisfying the request for claims, or an empty collection if the claim
     * request never specifies <code>values</code>
     * (i.e. the client wants any one of these values).
     */
    public Collection<? extends String> getValues();
    }
  
  /**
   * Default claim constraints used as a place-holder to avoid <code>null</code>
   * comparisons.
   */
  private static class DefaultClaimConstraints
  implements ClaimConstraints
    {

    /**
     *{@inheritDoc}
     */
    @Override
    public boolean isEssential()
      {
      // A single shared instance stands for every unconstrained claim, so every answer here is
      // fixed: not essential, no value and no values.
      return(false);
      }

    /**
     *{@inheritDoc}
     */
    @Override
    public String getValue()
      {
      return(null);
      }

    /**
     *{@inheritDoc}
     */
    @Override
    public Collection<? extends String> getValues()
      {
      // An empty list, never null, so callers can iterate without checking.
      return(Collections.emptyList());
      }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getLoggableName()
      {
      return("essential=false");
      }
    
    /**
     *{@inheritDoc}
     */
    @Override
    public StringBuilder buildString(
      StringBuilder target,
      int indent)
      {
      StringUtil.toStringSimpleClass(target,this,indent);
      StringUtil.toString(target,"essential",isEssential(),
        indent+1);
      return(target);
      }
    

    /**
     *{@inheritDoc}
     */
    @Override
    public void toJson(
      JSONHandler jsonHandler)
    throws IOException
      {
      // JSON null is the request form for a claim with no constraints.
      jsonHandler.nullValue();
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
  
  /**
   * Claim constraints as deserialized from the JSON <em>claims</em> parameter.
   */
  private static class JsonClaimConstraints
  implements ClaimConstraints
    {
    private boolean m_essential;
    private String m_value;
    private Collection<String> m_values;

    /**
     *{@inheritDoc}
     */
    @Override
    @JsonProperty("essential")
    public boolean isEssential()
      {
      return(m_essential);
      }

    /**
     * Sets whether the claim is essential.
     */
    public void setEssential(
      boolean value)
      {
      m_essential = value;
      }

    /**
     *{@inheritDoc}
     */
    @Override
    @JsonProperty("value")
    public String getValue()
      {
      return(m_value);
      }

    /**
     * Sets the requested value; an empty string is treated as undefined.
     */
    public void setValue(
      String value)
      {
      // An empty "value" is stored as undefined, so the checks elsewhere treat "" the same as an
      // absent key.
      m_value = StringUtil.notEmpty(value);
      }

    /**
     *{@inheritDoc}
     */
    @Override
    @JsonProperty("values")
    public Collection<? extends String> getValues()
      {
      // The getter never returns null, whether "values" was absent or present.
      return(
        m_values != null ? Collections.unmodifiableCollection(m_values) :
          Collections.<String>emptyList());
      }
    
    /**
     * Adds the given acceptable values.
     */
    public void setValues(
      Collection<? extends String> values)
      {
      // Calling this setter again appends to the existing list instead of replacing it.
      if (m_values == null)
        {
        m_values = new ArrayList<String>();
        }
      
      CollectionUtil.copy(m_values,values);
      }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getLoggableName()
      {
      StringBuilder buffer = new StringBuilder();
      buffer.append("essential").append('=').append(
        isEssential());
      
      if (StringUtil.isDefined(getValue()))
        {
        buffer.append(',').append("value").append('=').append(
          getValue());
        }
      if (!CollectionUtil.isEmpty(getValues()))
        {
        buffer.append(',').append("values").append(
          "=[").append(StringUtil.toSingleString(getValues())).append(']');
        }
      return(buffer.toString());
      }
    
    /**
     *{@inheritDoc}
     */
    @Override
    public void toJson(
      JSONHandler jsonHandler)
    throws IOException
      {
      jsonHandler.startObject();
      if (isEssential())
        {
        jsonHandler.name("essential").booleanValue(true);
        }
      if (!CollectionUtil.isEmpty(getValues()))
        {
        jsonHandler.name("values");
        jsonHandler.startArray();
        for (String value : getValues())
          {
          jsonHandler.stringValue(value);
          }
        jsonHandler.endArray();
        }
      jsonHandler.endObject();
      }
    
    /**
     *{@inheritDoc}
     */
    @Override
    public StringBuilder buildString(
      StringBuilder target,
      int indent)
      {
      StringUtil.toStringSimpleClass(target,this,indent);
      StringUtil.toString(target,"Essential",isEssential(),indent+1);
      
      StringUtil.toString(target,"Value",getValue(),indent+1);
      if (!CollectionUtil.isEmpty(getValues()))
        {
        StringUtil.toString(target,"Values",
          StringUtil.toSingleString(getValues()),indent+1);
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
    }
  
  /**
   * The incoming JSON representation of the <em>claims</em> parameter value.
   * Included here as an implementation detail, the object model looks less like
   * a rational tree representation of the parameter:
   *
   * <pre>
   * {
   *   "userinfo": {
   *     "given_name": {
   *       "essential": boolean,
   *       "value": String,
   *       "values": String[]
   *     },
   *     ...
   *   },
   *   "id_token": {
   *     ...
   *   }
   * }
   * </pre>
   */
  private static class JsonClaimsParameter
  implements HasBuildString
    {
    private Map<String,JsonClaimConstraints> m_userInfo;
    private Map<String,JsonClaimConstraints> m_idToken;
    
    /**
     * The map is essentially a { claim : constraints } structure
     */
    @JsonProperty("userinfo")
    public Map<String,JsonClaimConstraints> getUserInfo()
      {
      // A section absent from the JSON reads as an empty map, which lets fromString iterate
      // without checking for null.
      return(m_userInfo != null ? m_userInfo : Collections.<String,
        JsonClaimConstraints>emptyMap());
      }

    /**
     * Sets the user info claims.
     */
    public void setUserInfo(
      Map<String,JsonClaimConstraints> value)
      {
      m_userInfo = value;
      }

    /**
     * The map is essentially a { claim : constraints } structure
     */
    @JsonProperty("id_token")
    public Map<String,JsonClaimConstraints> getIdToken()
      {
      return(m_idToken != null ? m_idToken : Collections.<String,
        JsonClaimConstraints>emptyMap());
      }

    /**
     * Sets the id token claims.
     */
    public void setIdToken(
      Map<String,JsonClaimConstraints> value)
      {
      m_idToken = value;
      }
    
    private void mapToString(
      StringBuilder target,
      String outerName,
      Map<? extends String,? extends JsonClaimConstraints> value,
      int indent)
      {
      if (!CollectionUtil.isEmpty(value))
        {
        target.append(StringUtil.getSpaces(indent)).append(outerName).append(
          ":\n");
        
        for (Map.Entry<? extends String,? extends JsonClaimConstraints> next :
          value.entrySet())
          {
          target.append(StringUtil.getSpaces(indent+1)).append(
            next.getKey()).append(':');
          
          // Entries may be null here, because substitution with DEFAULT_CONSTRAINTS only happens
          // later in fromString.
          if (next.getValue() != null)
            {
            target.append(next.getValue().getLoggableName());
            }
          else
            {
            target.append("null");
            }
          
          target.append('\n');
          }
        }
      }
    
    /**
     *{@inheritDoc}
     */
    @Override
    public StringBuilder buildString(
      StringBuilder target,
      int indent)
      {
      StringUtil.toStringSimpleClass(target,this,indent);
      
      mapToString(target,"id_token",getIdToken(),indent+1);
      mapToString(target,"userinfo",getUserInfo(),indent+1);
      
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

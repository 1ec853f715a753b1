/*
 * Mutable holder for the values an authentication page posts back: state data, the user's factor,
 * an event name and a category id. Every constructor sets its fields through the setters. The
 * request-context constructor reads its values from the page parameters named in NaafPageData, and
 * the text form writes the factor through StringUtil.toStringSensitive.
 */
package internal.osp.oidp.aa.auth;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;

/**
 * Navajo method parameter data.
 */
public class NaafMethodParameters implements HasBuildString {

  /**
   * Creates a new instance.
   */
  public NaafMethodParameters() {
    // Leaves all four fields null until the setters are called.
    super();
  }

  public NaafMethodParameters(String state, String factor) {
    setState(state);
    setFactor(factor);
  }
  
  public NaafMethodParameters(String state, String eventName, String factor) {
    this(state, factor);
    setEventName(eventName);
  }
  
  /**
   * Arguments are ordered state, event name, factor, category id, so the factor comes third here
   * but second in the two-argument form.
   */
  public NaafMethodParameters(String state, String eventName, String factor, String catoryId) {
    this(state, factor);
    setEventName(eventName);
    setCategoryId(catoryId);
  }

  /**
   * Reads state, factor and category from the request; the event name is not taken from it and
   * stays null, and dialogContext must not be null.
   */
  public NaafMethodParameters(OSPRequestContext dialogContext) {
    this(dialogContext.getParameter(NaafPageData.PARAM_STATE), dialogContext.getParameter(NaafPageData.PARAM_FACTOR));
    setCategoryId(dialogContext.getParameter(NaafPageData.PARAM_CATEGORY));
  }

  /** State data. */
  private String m_state;
  /** User's response. */
  private String m_factor;
  
  private String m_eventName;
  
  private String m_categoryId;

  /**
   * @return the state
   */
  public String getState() {
    return m_state;
  }

  /**
   * @param state the state to set
   */
  public void setState(String state) {
    m_state = state;
  }

  /**
   * @return the factor
   */
  public String getFactor() {
    return m_factor;
  }

  /**
   * @param factor the factor to set
   */
  public void setFactor(String factor) {
    m_factor = factor;
  }

  public String getEventName() {
    return m_eventName;
  }

  public void setEventName(String eventName) {
    this.m_eventName = eventName;
  }

  public String getCategoryId() {
    return m_categoryId;
  }

  public void setCategoryId(String categoryId) {
    this.m_categoryId = categoryId;
  }

  @Override
  public StringBuilder buildString(StringBuilder builder, int indents) {
    StringUtil.toStringSimpleClass(builder, this, indents);
    StringUtil.toString(builder, "State", getState(), indents + 1);
    StringUtil.toString(builder, "Event", getEventName(), indents + 1);
    StringUtil.toString(builder, "categoryId", getCategoryId(), indents + 1);
    // The factor is the only field written through the sensitive variant.
    StringUtil.toStringSensitive(builder, "Factor", getFactor(), indents + 1);
    return builder;
  }

  @Override
  public final String toString() {
    return buildString(new StringBuilder(), 0).toString();
  }

}

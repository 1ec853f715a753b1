package internal.osp.oidp.service.oauth2.oic;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;

/**
  {@link XMLEnum} implementation representing OpenID Connect <code>display</code>
  values.
 */

public enum Display
implements XMLEnum<Display>
  {
  /**
   * An invalid (non-)value, used as a default enum state.
   */
  INVALID("%#%",'\0'),
  
  //
  // Valid values.
  //
  
  /**
   * The Authorization Server SHOULD display the authentication and consent UI
   * consistent with a full User Agent page view.  If the display parameter is
   * not specified, this is the default display mode.
   */
  PAGE("page",'\u0001'),
  
  /**
   * The Authorization Server SHOULD display the authentication and consent UI
   * consistent with a popup User Agent window. The popup User Agent window
   * should be of an appropriate size for a login-focused dialog and should not
   * obscure the entire window that it is popping up over.
   */
  POPUP("popup",'\u0002'),
  
  /**
   * The Authorization Server SHOULD display the authentication and consent UI
   * consistent with a device that leverages a touch interface.
   */
  TOUCH("touch",'\u0003'),
  
  /**
   * The Authorization Server SHOULD display the authentication and consent UI
   * consistent with a "feature phone" type display.
   */
  WAP("wap",'\u0004');
  
  //
  // Members
  //
  /** XML value representing this instance. */
  private final String m_value;
  
  // 1-character atom representing this instance.
  private final char m_atom;

  /** Cached atom as a string. */
  private final String m_atomString;
  
  //
  // Constructors
  //
  private Display(
    String value,
    char atom)
    {
    m_value = value;
    
    m_atom = atom;
    m_atomString = new String(new char[] { atom });
    }
  
  //
  // XMLEnum Interface
  //
  /**
   *{@inheritDoc}
   */
  @Override
  public Display fromXml(
    String value)
    {
    return(XMLEnumImpl.fromXml(value,this));
    }

  /**
   * Returns the XML value representing this instance.
   */
  public String toXml()
    {
    return(m_value);
    }

  /**
   * Returns the 1-character atom of this instance.
   */
  public char getAtom()
    {
    return(m_atom);
    }

  /**
   * Returns the atom of this instance as a string.
   */
  public String getAtomString()
    {
    return(m_atomString);
    }
  
  /**
   * Returns the instance with the given atom.
   */
  public Display fromAtom(
    char atom)
    {
    for (Display next : values())
      {
      if (next.getAtom() == atom) return(next);
      }
    
    // Don't throw exception, but fall back to this instance.
    return(this);
    }

  /**
   *{@inheritDoc}
   */
  @Override @SuppressWarnings("synthetic-access")
  public Display[] enumValues()
    {
    return(values());
    }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isIgnoreCase()
    {
    return(false);
    }
  }

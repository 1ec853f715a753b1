package internal.osp.oidp.service.source.factor;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.security.privacy.SensitiveDataEnvelope;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.authsource.AuthFactor;

/**
 * Authentication factor base class. This class is used to base all authentication factors on.
 */
public abstract class AuthFactorBase
    extends SensitiveDataEnvelope
    implements AuthFactor, HasBuildString, HasLoggableName
    {
    /**
     * Fixed at construction; the constructor chosen decides it, and the password-only constructors
     * always supply Type.Password.
     */
    private final Type m_type;
    /**
     * Defaults to false, so expiry is ignored unless a caller opts in through setCheckExpiry.
     */
    private boolean m_checkExpiry = false;
    /**
     * One-way flag: setHandled only ever sets it to true and no method here clears it.
     */
    private boolean m_handled = false;

    /**
     * Creates an authentication item definition
     * @param type The authentication item type
     * @param theSensitiveData The authentication item data
     */
    protected AuthFactorBase(Type type, byte[] theSensitiveData)
        {
        // The sensitive bytes go to SensitiveDataEnvelope, which holds them; this class keeps no
        // reference of its own.
        super(theSensitiveData);
        m_type = type;
        }

    /**
     * Creates a password authentication item definition
     * @param thePassword The password for this authentication item
     */
    protected AuthFactorBase(CharSequence thePassword)
        {
        // Delegates so that every password factor gets the Password type through the same path.
        this(Type.Password, thePassword);
        }

    /**
     * Creates a password authentication item definition
     * @param thePassword The password for this authentication item
     */
    protected AuthFactorBase(PasswordHolder thePassword)
        {
        // Same as the CharSequence form, but the password arrives already wrapped in a
        // PasswordHolder.
        this(Type.Password, thePassword);
        }

    /**
     * Creates an authentication item definition
     * @param type The authentication item type
     * @param thePassword The password for this authentication item
     */
    protected AuthFactorBase(Type type, CharSequence thePassword)
        {
        // The password is passed to the envelope rather than stored in a field here.
        super(thePassword);
        m_type = type;
        }

    /**
     * Creates an authentication item definition
     * @param type The authentication item type
     * @param thePassword The password for this authentication item
     */
    protected AuthFactorBase(Type type, PasswordHolder thePassword)
        {
        super(thePassword);
        m_type = type;
        }

    /**
     * Indicates if this authentication item must be checked for expiration.
     * @return True if must be checked, False if it can be ignored
     */
    public boolean checkExpiry()
        {
        return m_checkExpiry;
        }

    /**
     * Lets the owner opt in to expiry checking after construction; the type is not taken into
     * account.
     */
    public void setCheckExpiry(boolean checkExpiry)
        {
        m_checkExpiry = checkExpiry;
        }

    /**
     * Obtains the authentication item type.
     * @return The authentication item type
     */
    @Override
    public Type getType()
        {
        return m_type;
        }

    /**
     * If supported, obtains this authentication factor's optional identifier.
     * @return This authentication factor's optional identifier or else null if the authentication factor type does not support the concept
     */
    public String getIdentifier()
        {
        // Base default for factor types with no identifier; subclasses that have one override
        // this, and buildString prints whatever it returns.
        return null;
        }

    /**
     * Indicates that this authentication factor has been handled.
     * @return The authentication factor handled state
     */
    @Override
    public boolean isHandled()
        {
        return m_handled;
        }

    /**
     * Flags that this authentication factor has been handled.
     */
    @Override
    public void setHandled()
        {
        m_handled = true;
        }

    /**
     * Only the type and the handled state go into this name, so the sensitive data never reaches a
     * log through it.
     */
    @Override
	public String getLoggableName()
	    {
	    StringBuilder builder = new StringBuilder();
	    builder.append(getType().toString());
	    // For example "Password: handled(false)" for a new password factor.
	    builder.append(": handled(").append(isHandled()).append(')');
	    return builder.toString();
	    }

    /**
     * Lists only type, identifier and handled state, so the sensitive data is left out of the
     * dump.
     */
    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
        {
        StringUtil.toStringSimpleClass(builder, this, indent);
        StringUtil.toString(builder, "Type", getType().toString(), indent + 1);
        StringUtil.toString(builder, "Identifier", getIdentifier(), indent + 1);
        StringUtil.toString(builder, "Handled", isHandled(), indent + 1);
        return builder;
        }

    /**
     * Final so that every subclass's toString goes through buildString and stays free of sensitive
     * data.
     */
    @Override
    public final String toString()
        {
        return this.buildString(new StringBuilder(), 0).toString();
        }
    }

package internal.osp.oidp.service.source.factor;

import internal.atlaslite.jcce.crypto.PasswordHolder;

/**
 * Definition of a password authentication factor
 */
public class PasswordFactor
    extends AuthFactorBase
    {
    /**
     * Creates a password authentication factor
     * @param thePassword The password
     */
    public PasswordFactor(CharSequence thePassword)
        {
        // The type is always Password; only the way the password is supplied differs.
        super(thePassword);
        }

    /**
     * Creates a password authentication factor
     * @param thePassword The password
     */
    public PasswordFactor(PasswordHolder thePassword)
        {
        // Accepts a password that is already wrapped in a PasswordHolder.
        super(thePassword);
        }
    }

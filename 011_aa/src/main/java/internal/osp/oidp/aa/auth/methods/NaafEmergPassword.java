/*
 * An emergency-password method that inherits its logic from PasswordBase. It overrides only its
 * id, the page subheader and the input label. Every other key, including the page header, comes
 * from the base class.
 */
package internal.osp.oidp.aa.auth.methods;

import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.LogonSession;

/**
 * Uses an emergency password to authenticate.
 */
public class NaafEmergPassword
    <T extends LogonSession>
    extends PasswordBase<T>
{
    /**
     * @param session_class
     *  The type of the session.
     */
    public NaafEmergPassword(Class<? extends T> session_class)
    {
        super(session_class);
    }
    /**
     * @see internal.osp.oidp.aa.auth.NaafMethod#getId()
     */
    @Override
    public NaafMethodInstance getId()
    {
        // The EMERGPASSWORD id with no instance name keys this method in NaafChainMethodFactory.
        return NaafMethodInstance.getInstance(NaafAuthMethod.EMERGPASSWORD);
    }
    /**
     * @see internal.osp.oidp.aa.auth.methods.LocalServiceBase#getPageSubHeaderResourceKey()
     */
    @Override
    public String getPageSubHeaderResourceKey()
    {
        return NaafEndUserResDesc.EMERGENCY_PASSWORD_PAGE_SUBHEADER;
    }
    /**
     * @see internal.osp.oidp.aa.auth.methods.PasswordBase#getFactorLabelKey()
     */
    @Override
    public String getFactorLabelKey()
    {
        return NaafEndUserResDesc.EMERGENCY_PASSWORD_INPUT_LABEL;
    }
}

package internal.osp.oidp.configuration.authsource;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Element;

/**
 * Configuration of an authentication plug-in: a step that checks an account or a factor while an authentication source authenticates.
 */
public abstract class CFGAuthPlugin
        extends ConfigIdBase
{
    /**
     * Plug-in elements always live in the CFGO namespace, whatever tag the subclass passes.
     */
    protected CFGAuthPlugin(String id, String displayName, String tagName)
    {
        super(id, displayName, tagName, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    protected CFGAuthPlugin(CFGAuthPlugin that)
    {
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    protected CFGAuthPlugin(Element element)
    {
        super(element);
    }

    /**
     * The operations of a plug-in that validates a factor.
     */
    public static final Collection<? extends Operation> VALIDATE_FACTOR = Collections.singleton(Operation.ValidateFactor);

    /**
     * The factors handled by a plug-in that checks passwords.
     */
    public static final Collection<? extends AuthFactorDescription> PASSWORD_DESCRIPTION = Collections.singleton(AuthFactorDescription.PASSWORD_DESCRIPTION);

    /**
     * Retrieves the name of the class that implements the plug-in.
     */
    public abstract String getJavaClass();

    /**
     * Retrieves the operations the plug-in performs.
     */
    public abstract Collection<? extends Operation> getOperations();

    /**
     * Retrieves the factors the plug-in handles; empty for plug-ins that check the account only.
     */
    public abstract Collection<? extends AuthFactorDescription> getHandledFactors();

    /**
     * The operations a plug-in performs, in the order they run.
     */
    public static enum Operation implements XMLEnum<Operation>
    {
        /**
         * Declaration order is the running order stated above, so a new constant must be placed by
         * when it runs, not appended at the end.
         */
        CheckAccountEnabled("CheckAccountEnabled"),
        CheckFactorEnabled("CheckFactorEnabled"),
        OtherPreValidation("OtherPreValidation"),
        ValidateFactor("ValidateFactor"),
        CheckFactorActive("CheckFactorActive"),
        CheckAccountActive("CheckAccountActive"),
        OtherPostValidation("OtherPostValidation");

        private final String m_xml;

        /**
         * Each XML name equals its constant name; renaming a constant without keeping its XML name
         * breaks existing configuration files.
         */
        Operation(String xml)
        {
            m_xml = xml;
        }

        @Override
        public String toXml()
        {
            return m_xml;
        }

        @Override
        public Operation fromXml(String value)
        {
            // fromXml is an instance method, so callers need some constant to reach the lookup;
            // the result depends only on the text.
            return XMLEnumImpl.fromXml(value, this);
        }

        @Override
        public Operation[] enumValues()
        {
            return values();
        }
    }
}

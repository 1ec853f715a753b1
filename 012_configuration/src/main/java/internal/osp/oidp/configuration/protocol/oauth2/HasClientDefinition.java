package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

/**
 * How a client is presented to the user.
 */
public interface HasClientDefinition
{
    /**
     * Retrieves whether the client's logo is shown.
     */
    DisplayClientLogo getDisplayClientLogo();

    /**
     * Retrieves whether the links of the client (policy, terms of service) are shown.
     */
    DisplayClientLinks getDisplayClientLinks();

    /**
     * Indicates whether the client's name is shown.
     */
    boolean isDisplayClientName();

    /**
     * Whether the links of a client are shown.
     */
    public enum DisplayClientLinks
            implements XMLEnum<DisplayClientLinks>
    {
        /** The links are not shown. */
        FALSE("false"),
        /** The links are shown. */
        TRUE("true"),
        /** The links are shown when their origin is allowed. */
        ORIGIN("origin");

        /**
         * The text read from and written to XML for this constant. It is the constant name in
         * lower case.
         */
        private final String m_xml;

        DisplayClientLinks(String xml)
        {
            m_xml = xml;
        }

        /**
         * Parsing is left to XMLUtil.parseEnum, which also receives this constant. What comes back
         * for text that matches no constant is decided there.
         */
        @Override
        public DisplayClientLinks fromXml(String value)
        {
            return XMLUtil.parseEnum(value, this);
        }

        @Override
        public String toXml()
        {
            return m_xml;
        }

        /**
         * Gives generic XMLEnum code all constants, in declaration order.
         */
        @Override
        public DisplayClientLinks[] enumValues()
        {
            return values();
        }
    }

    /**
     * Whether the logo of a client is shown.
     */
    public enum DisplayClientLogo
            implements XMLEnum<DisplayClientLogo>
    {
        /** The logo is not shown. */
        FALSE("false"),
        /** The logo is shown. */
        TRUE("true"),
        /** The logo is shown when its origin is allowed. */
        ORIGIN("origin");

        /**
         * Same text mapping as DisplayClientLinks, one lower-case value per constant.
         */
        private final String m_xml;

        DisplayClientLogo(String xml)
        {
            m_xml = xml;
        }

        @Override
        public DisplayClientLogo fromXml(String value)
        {
            return XMLUtil.parseEnum(value, this);
        }

        @Override
        public String toXml()
        {
            return m_xml;
        }

        @Override
        public DisplayClientLogo[] enumValues()
        {
            return values();
        }
    }
}

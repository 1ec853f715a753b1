/*
 * Lets a data source list the attributes it offers to authentication plugins, each tagged with the
 * role it plays: authentication factor, principal naming, or an account enabled, disabled or
 * validity-window flag. Plain attributes use AuthAttrInfo, whose description is null. Factor
 * attributes use AuthFactorAttrInfo, which fixes the role to AuthFactor and carries an
 * AuthFactorDescription.
 */
package internal.osp.oidp.service.source;

import internal.osp.oidp.configuration.authsource.AuthFactorDescription;

import java.util.Collection;

public interface DataSourceWithPluginSupport extends IDataSource {
    public Collection<? extends AuthAttrInfo> getAvailableAuthAttrs();

    public static enum AuthAttrUse {
        AuthFactor,
        PrincipalNaming,
        AccountDisabled,
        AccountEnabled,
        AccountNotBefore,
        AccountNotAfter
    }

    public static class AuthAttrInfo {
        private final AuthAttrUse m_use;
        private final String m_name;

        public AuthAttrInfo(String name, final AuthAttrUse use) {
            m_name = name;
            m_use = use;
        }

        public AuthAttrUse getUse() {
            return m_use;
        }

        public String getName() {
            return m_name;
        }

        /**
         * AuthFactorAttrInfo overrides this to return its stored description; every other
         * AuthAttrInfo gives null.
         */
        public AuthFactorDescription getDescription() {
            return null; //by default this is null
        }

        @Override
        public String toString() {
            // Produces name:use, e.g. an attribute named mail used for naming gives
            // "mail:PrincipalNaming".
            StringBuilder b = new StringBuilder();
            b.append(getName());
            b.append(':');
            b.append(getUse().toString());
            return b.toString();
        }
    }

    public static class AuthFactorAttrInfo extends AuthAttrInfo {
        private final AuthFactorDescription m_description;

        public AuthFactorAttrInfo(String name, AuthFactorDescription description) {
            super(name, AuthAttrUse.AuthFactor);
            m_description = description;
        }

        @Override
        public AuthFactorDescription getDescription() {
            return m_description;
        }

        @Override
        public String toString() {
            // Extends the base text, so a factor named pwd gives "pwd:AuthFactor:pwd:" followed by
            // the description's own toString output.
            StringBuilder b = new StringBuilder();
            b.append(super.toString());
            b.append(':');
            b.append(getName());
            b.append(':');
            b.append(getDescription().toString());
            return b.toString();
        }
    }

}

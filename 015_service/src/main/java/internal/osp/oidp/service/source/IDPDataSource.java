/*
 * Data source tied to a protocol; SubjectData describes one asserted subject, keyed by a string
 * identifier, with name ID format, provider, assertion audiences, identity and names.
 */
package internal.osp.oidp.service.source;

import internal.osp.oidp.service.principal.NIDPIdentity;
import internal.osp.oidp.service.source.data.DataObject;
import internal.osp.oidp.service.source.data.StringObjectIdentifier;

import java.util.Collection;

public interface IDPDataSource extends IDataSource {
    String getProtocolId();

    public static interface SubjectData extends DataObject {
        @Override
        public StringObjectIdentifier getIdentifier();

        public String getNameIdFormat();

        public String getProviderId();

        public Collection<? extends String> getAssertionAudience();

        public NIDPIdentity getIdentity();

        public Collection<? extends String> getNames();
    }
}

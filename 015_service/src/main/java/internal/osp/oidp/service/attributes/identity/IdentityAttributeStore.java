/*
 * Builds an identity attribute store from one store configuration by deriving a matching source
 * and sink. Each is given the store's id, display name, data-source reference and attribute
 * mapping. The source is an IdentityAttributeSource. The sink is a private nested class with its
 * own private configuration type. Source and sink resolve data-source context in the same order:
 * principal, then data source, then session.
 */
package internal.osp.oidp.service.attributes.identity;

import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.osp.oidp.configuration.attr.CFGAttrDataBase;
import internal.osp.oidp.configuration.attr.sink.CFGAttrSink;
import internal.osp.oidp.configuration.attr.source.identity.CFGIdentityAttributeSource;
import internal.osp.oidp.configuration.attr.store.identity.CFGIdentityAttributeStore;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSinkBase;
import internal.osp.oidp.service.attributes.AttributeStoreBase;
import internal.osp.oidp.service.attributes.IAttributeSink;
import internal.osp.oidp.service.attributes.IAttributeSource;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.IDataSource;
import internal.osp.oidp.service.source.data.DataSourceContext;
import internal.osp.oidp.service.source.data.HasDataSourceContext;
import internal.osp.oidp.service.source.data.IDataSourceHasSetAttributes;

public class IdentityAttributeStore extends AttributeStoreBase<CFGIdentityAttributeStore, IDataSourceHasSetAttributes> {
	public IdentityAttributeStore(final NIDPAuthenticationService serviceProvider, final CFGIdentityAttributeStore editor) throws CoreInitializationException {
		super(serviceProvider, editor, null);
	}

	@Override
	protected IAttributeSource newSourceImpl(final NIDPAuthenticationService serviceProvider, final CFGIdentityAttributeStore editor) throws CoreInitializationException {
		final CFGIdentityAttributeSource sourceEditor = new CFGIdentityAttributeSource(editor.getId(), editor.getDisplayName());
		sourceEditor.setDataSourceRefId(editor.getDataSourceRefId());
		sourceEditor.setAttributeMapping(editor.getAttributeMapping());
		return new IdentityAttributeSource(serviceProvider, sourceEditor);
	}

	@Override
	protected IAttributeSink newSinkImpl(final NIDPAuthenticationService serviceProvider, final CFGIdentityAttributeStore editor) throws CoreInitializationException {
		final CFGIdentityAttributeSink sinkEditor = new CFGIdentityAttributeSink(editor.getId(), editor.getDisplayName());
		sinkEditor.setDataSourceRefId(editor.getDataSourceRefId());
		sinkEditor.setAttributeMapping(editor.getAttributeMapping());
		return new IdentityAttributeSink(serviceProvider, sinkEditor);
	}

	/**
	 * Sink configuration used only by this store. TAG_NAME labels it, and getJavaClass reports the
	 * nested sink class.
	 */
	private static class CFGIdentityAttributeSink extends CFGAttrDataBase implements CFGAttrSink {
		private static final String TAG_NAME = "IdentityAttributeSink";

		public CFGIdentityAttributeSink(final String blobId, final String displayName) {
			super(blobId, displayName, TAG_NAME);
		}

		@Override
		public String getJavaClass() { return IdentityAttributeSink.class.getName(); }
	}

	/**
	 * Sink that writes through data sources implementing IDataSourceHasSetAttributes. It differs
	 * from the base only in how the context is chosen.
	 */
	private static class IdentityAttributeSink extends AttributeSinkBase<CFGAttrSink, IDataSourceHasSetAttributes> {

		protected IdentityAttributeSink(final NIDPAuthenticationService serviceProvider, final CFGAttrSink editor) throws CoreInitializationException {
			super(serviceProvider, editor, null);
		}

		@Override
		protected DataSourceContext getDataSourceContext(final NIDPSession session, final NIDPPrincipal principal, final IDataSource dataSource) {
			DataSourceContext dsContext = null;
			
			if ((principal instanceof HasDataSourceContext)) {
				dsContext = ((HasDataSourceContext) principal).getDataSourceContext(session, principal, dataSource);
			}
			
			if ((dsContext == null) && (dataSource instanceof HasDataSourceContext)) {
				dsContext = ((HasDataSourceContext) dataSource).getDataSourceContext(session, principal, dataSource);
			}
			
			if (dsContext == null) {
				dsContext = session;
			}

			return dsContext;
		}
	}
}

/*
 * Serves principals for SPNEGO sign-on from a single SpnegoDataSource, which derives attributes
 * from the principal string itself. getPrincipal and getAttributes both route through the data
 * source's getAttributes with a null context and turn the returned DataObject into attribute
 * values through AttributesUtil. getPrincipal builds a TransientPrincipal keyed by the full
 * identifier string. authenticate returns false, and the principal-encoding methods return null or
 * empty results.
 */
package internal.osp.oidp.service.source.spnego;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.util.StackUtil;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.configuration.authsource.AuthFactorDescription;
import internal.osp.oidp.configuration.authsource.CFGAuthSource;
import internal.osp.oidp.configuration.datasource.spnego.CFGSpnegoDataSource;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.AttributesUtil;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.principal.TransientPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.AuthenticationSourceBase;
import internal.osp.oidp.service.source.IAuthenticationSourceHasAuthenticate;
import internal.osp.oidp.service.source.data.DataObject;
import internal.osp.oidp.service.source.data.ObjectIdentifier;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class SpnegoAuthenticationSource<C extends CFGAuthSource, DC extends CFGSpnegoDataSource, D extends SpnegoDataSource<DC>>
extends AuthenticationSourceBase<C, D>
implements IAuthenticationSourceHasAuthenticate {
	
	protected SpnegoAuthenticationSource(NIDPAuthenticationService authenticationService, C source, Class<? extends SpnegoDataSource<?>> dataSourceClass) throws CoreException {
		// The base is told of exactly one data source class, and of the three native attribute
		// names that SpnegoDataSource can produce.
		super(authenticationService, source, Collections.singleton(dataSourceClass), SpnegoDataSource.getNativeAttrNames());
	}
	
	@Override
	public boolean authenticate(NIDPSession session, NIDPPrincipal principal, Collection<? extends AuthFactor> authFactors) throws Exception, CoreException {
		return false;
	}

	@Override
	public D getSource() {
		// Returns the source typed as D, so getConfiguredAuthFactors can reach the SPNEGO-specific
		// abstract method without a cast.
		return super.getSource();
	}

	@Override
	public Collection<? extends AuthFactorDescription> getConfiguredAuthFactors() {
		return getSource().getConfiguredAuthFactors();
	}

	@Override
	public NIDPPrincipal getPrincipal(NIDPSession session, ObjectIdentifier objectIdentifier) {
		NIDPPrincipal principal = null;
		
		// A null identifier, or one without a string form, gives a null principal before the data
		// source is consulted.
		if ((objectIdentifier == null) || !objectIdentifier.hasStringIdentifier()) return principal;
		try {
			DataObject attrs = getSource().getAttributes(null, objectIdentifier, AttributesUtil.getNativeSearchReadAttrs(this));
			
			if (attrs != null) {
				principal = new TransientPrincipal(getService(), getId(), objectIdentifier.getStringIdentifier());
				principal.setUserName(objectIdentifier.getStringIdentifier());
				
				principal.getAttributeSource().addAttributes(AttributesUtil.toAttributeSourceValues(attrs, this, getSource(), getSchema()));
			}
		} catch (CoreException ex) {
			// The error is logged and null is returned, so callers cannot tell a failure from an
			// unknown identifier.
			StackUtil.logThrowable("Unexpected exception", ex, getService().getLogging());
		}
		
		return principal;
	}

	@Override
	public Collection<? extends AttributeSourceValue> getAttributes(NIDPSession session, NIDPPrincipal principal, Collection<? extends String> genericAttrNames) {
		if (principal != null) {
			try {
				// The principal's identifier for this particular source is handed back to the data
				// source, which re-derives the attributes from that string.
				DataObject attrs = getSource().getAttributes(null, principal.getObjectIdentifier(getSource()), AttributesUtil.getNativeReadAttrs(this, genericAttrNames));
				
				// Only the requested generic names are converted; a null data object falls through
				// to the empty list.
				if (attrs != null) return AttributesUtil.toAttributeSourceValues(attrs, genericAttrNames, this, getSource(), getSchema());
			} catch (CoreException ex) {
				StackUtil.logThrowable("Unexpected exception", ex, getService().getLogging());
			}
		}
		
		// Also reached when the principal is null or a CoreException was logged.
		return Collections.emptyList();
	}

	@Override
	public byte[] toPrincipalEncoding(NIDPSession session, NIDPPrincipal principal) {
		// Returns null for every principal, so no byte encoding is produced here.
		return null;
	}

	@Override
	public NIDPPrincipal fromPrincipalEncoding(NIDPSession session, byte[] principalCode) {
		return null;
	}

	@Override
	public Map<String, String> fromPrincipalEncoding(byte[] principalCode) {
		// An empty map for any input, including null bytes.
		return Collections.emptyMap();
	}

	@Override
	public Collection<? extends String> toStringPrincipalEncoding(byte[] principalCode) {
		return Collections.emptyList();
	}
}

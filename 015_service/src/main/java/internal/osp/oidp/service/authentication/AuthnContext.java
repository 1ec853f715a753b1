/*
 * Defines an authentication context. It has a statement URI that can be read and replaced, a list
 * of authenticating providers, checks against a platform class type or a protocol class type URI,
 * and output as full XML or, through HasToXmlConcise, as concise XML. AuthenticationContract
 * implements it.
 */
package internal.osp.oidp.service.authentication;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.service.xml.HasToXmlConcise;

import java.util.Collection;

import org.w3c.dom.Element;

public interface AuthnContext extends HasBuildString, HasToXmlConcise {
	/* Public methods */
	String getStatementURI();
	void setStatementURI(String contractUri);
	Collection<? extends String> getAuthenticatingProviders();
	AuthClassType getAuthClassType();
	boolean isAuthClassType(AuthClassType authClassType);
	String getProtocolAuthClassType();
	boolean isProtocolAuthClassType(String protocolAuthClassTypeUri);
	/* To XML */
	void toXML(Element parent);
}

/*
 * Passes a fixed list of eight page names to PublicPageFactoryBase through its no-argument
 * constructor, so every instance works from the same shared set.
 */
package internal.osp.oidp.service.configuration.auto;

import internal.atlaslite.jcce.util.CollectionUtil;

import java.util.Collection;

public class AuthServicePublicPageFactory extends PublicPageFactoryBase implements PublicPageFactory {

	private static final
	Collection<? extends String> PUBLIC_PAGES = CollectionUtil.finalCollection(
			"err", "login", "logoutSuccess", "content", "main", "createacct", "no_kerberos", "select"
			);
	
	public AuthServicePublicPageFactory() {
		super(PUBLIC_PAGES);
	}

}

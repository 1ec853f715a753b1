/*
 * Supplies logout-redirect configuration to LogoutRedirectAdapter. The no-argument constructor
 * uses a new CFGRedirectUrl; the other passes the given configuration through.
 */
package internal.osp.oidp.service.session;

import internal.osp.oidp.configuration.HasLogoutRedirect;
import internal.osp.oidp.configuration.xml.schema.CFGRedirectUrl;

public class RedirectUrlAdapter extends LogoutRedirectAdapter
  {
  public RedirectUrlAdapter()
    {
    super(new CFGRedirectUrl());
    
    return;
    }

  public RedirectUrlAdapter(HasLogoutRedirect config)
    {
    super(config);
    
    return;
    }
  }

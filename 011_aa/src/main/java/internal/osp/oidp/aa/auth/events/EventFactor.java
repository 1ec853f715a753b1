/*
 * Wraps an event name as an authentication factor of type Other, stored as the name's UTF-8 bytes,
 * and gives every instance the same fixed identifier.
 */
package internal.osp.oidp.aa.auth.events;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.service.source.factor.AuthFactorBase;

public class EventFactor extends AuthFactorBase
{
	public EventFactor(String eventName)
	{
		super(AuthFactor.Type.Other, StringUtil.toUTF8Bytes(eventName));
		
		return;
	}
	
	public static final String IDENTIFIER = "11c976b4-0859-4b05-81a5-1da14648cddd";
	
	@Override
	public String getIdentifier()
	{
		return IDENTIFIER;
	}
}

/*
 * Holds relay state as either a target string or a session id with optional name/value pairs, and
 * converts it to and from one encoded string. toEncoded joins the sid and each Base64Util-encoded
 * name and value with ':' and '~', then encodes the whole string. fromEncoded reverses this, and
 * falls back to a target state whenever the text does not decode or does not start with an integer
 * sid. Fields are final, and the map is either empty or unmodifiable.
 */
package internal.osp.oidp.service.protocol.profile;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RelayState implements HasBuildString
{
	/**
	 * Built with a null target and no sid, so toEncoded returns an empty string for it.
	 */
	public static final RelayState EMPTY_STATE = new RelayState();
	
	private static final String ITEM_SEPARATOR = ":";
	private static final String NAMEVALUE_SEPARATOR = "~";
	
	private final String m_sid;
	private final String m_target;
	/**
	 * Either an empty map or an unmodifiable copy, so callers of getAdditionalData cannot change
	 * it.
	 */
	private final Map<? extends String, ? extends String> m_additionalData;
	
	public RelayState(String target)
	{
		m_sid = null;
		m_target = StringUtil.notEmpty(target);
		m_additionalData = Collections.emptyMap();
	}
	
	public RelayState(String sessionID, Map<String, String> additionalData)
	{
		m_sid = StringUtil.notEmpty(sessionID);
		m_target = null;
		if (CollectionUtil.isEmpty(additionalData))
		{
			m_additionalData = Collections.emptyMap();
		}
		else
		{
			// Copying keeps later changes to the caller's map out of this state.
			m_additionalData = Collections.unmodifiableMap(new HashMap<String,String>(additionalData));
		}
	}
	
	private RelayState()
	{
		this((String)null);
	}
	
	/**
	 * Returns the sid or null if a target state
	 * @return
	 */
	public String getSid()
	{
		return m_sid;
	}
	
	/**
	 * Returns target or null if an sid
	 * @return
	 */
	public String getTarget()
	{
		return m_target;
	}
	
	/**
	 * Returns collection of additional name/value pairs
	 * @return
	 */
	public Map<? extends String, ? extends String> getAdditionalData()
	{
		return m_additionalData;
	}
	
	/**
	 * Returns a RelayState as a base64 encoded string
	 * @return
	 */
	public String toEncoded()
	{
		// A target state encodes only its target; the pairs exist only on sid states.
		if (StringUtil.isDefined(getTarget()))
			return Base64Util.encode(getTarget());
		else if (StringUtil.isDefined(getSid()))
		{
			StringBuilder bldr = new StringBuilder();
			bldr.append(getSid());
			// Example: sid "42" with pair a=b gives "42:", then encoded a, '~' and encoded b, and
			// the whole string is encoded once more below.
			if (!CollectionUtil.isEmpty(getAdditionalData()))
			{
				for (String name : getAdditionalData().keySet())
				{
					String value = getAdditionalData().get(name);
					bldr.append(ITEM_SEPARATOR)
						.append(Base64Util.encode(name))
						.append(NAMEVALUE_SEPARATOR)
						.append(Base64Util.encode(value));
				}
			}
			
			return Base64Util.encode(bldr.toString());
		}
		
		// Reached when neither sid nor target is defined, as for EMPTY_STATE.
		return "";
	}
	
	/**
	 * Creates a new RelayState from a base64 encoded string
	 * @param relayState
	 * @return
	 */
	public static RelayState fromEncoded(String relayState)
	{
		RelayState ret = null;
		if (null != relayState)
		{
			try
			{
				// If this decode throws, the outer catch keeps the raw input as the target.
				String decoded = new String(Base64Util.decode(relayState));
				try
				{
					
					String sid = null;
					Map<String, String> additionalData = null;
					String[] items = decoded.split(ITEM_SEPARATOR);
					sid = items[0];
					// Only checks that the sid is an integer; a non-numeric or out-of-int-range
					// first item throws here, and the decoded text becomes the target.
					Integer.parseInt(sid);
					
					if (items.length > 1)
					{
						additionalData = new HashMap<String, String>(items.length-1);
						for (int i=1; i < items.length; i++)
						{
							String key, value;
							key = items[i];
							value = "";
							// An item without '~' keeps its raw, undecoded text as the key, with
							// an empty value.
							int index = items[i].indexOf(NAMEVALUE_SEPARATOR);
							if (index >= 0)
							{
								key = StringUtil.toUTF8String(Base64Util.decode(items[i].substring(0, index)));
								value = StringUtil.toUTF8String(Base64Util.decode(items[i].substring(index+1)));
							}
							
							// A repeated key keeps the last value seen.
							additionalData.put(key, value);
						}
					}
				
					ret = new RelayState(sid, additionalData);
				}
				catch (Exception e)
				{
					//Not an sid based state, the decoded value is the target
					ret = new RelayState(decoded);
				}
			}
			catch (Exception e)
			{
				// Input that fails to decode is kept unchanged as the target.
				ret = new RelayState(relayState);
			}
		}
		else
			ret = new RelayState((String)null);
		
		return ret;
	}

	/*
	 * Return as a string
	 */
	@Override
	public StringBuilder buildString(StringBuilder bldr, int indent)
	{
		StringUtil.toStringSimpleClass(bldr, this, indent);
		StringUtil.toString(bldr, "sid", getSid(), indent+1);
		
		// The header and pairs are written only when there is at least one pair.
		if (!CollectionUtil.isEmpty(getAdditionalData()))
		{
			bldr.append(StringUtil.getSpaces(indent+1)).append("Additional data items:\n");
			StringUtil.toString(bldr, "Name", "Value", getAdditionalData(), indent+2);
		}
		
		StringUtil.toString(bldr, "Target", getTarget(), indent+1);
		
		return bldr;
	}
	
	@Override
	public final String toString()
	{
		StringBuilder sb = new StringBuilder();
		buildString(sb, 0);
		return sb.toString();
	}
}
